/*
 * Replacement app server: the paths of the background sync (TwSyncFunctions, listed in
 * notes/sync-paths.md). Keeps what the app uploads in the client's record under "sync*" keys and
 * answers the downloads from that state and from the files in resources/stubserver/sync/. Part of
 * the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class SyncRoutes {
    static final long DAY = 24L * 3600 * 1000;

    /** A sync path: the reply to the client's request, worked out while holding its record. */
    interface Sync {
        Object reply(HttpExchange ex, JSONObject client) throws Exception;
    }

    public final AppServer server;

    private SyncRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        SyncRoutes r = new SyncRoutes(server);
        r.add("/m/sync/appSetting", r::appSetting);
        r.add("/m/sync/appContent", r::appContent);
        r.add("/m/sync/offerPopup", r::offerPopup);
        r.add("/m/sync/induction", r::induction);
        r.add("/m/sync/questions", (ex, c) -> r.changedSince(ex, "questions.json"));
        r.add("/m/sync/dailyTip", r::dailyTip);
        r.add("/m/sync/possibleCar", r::possibleCar);
        r.add("/m/sync/influence", r::influence);
        r.add("/m/sync/pendingTasks", r::pendingTasks);
        r.add("/m/sync/achievements", r::achievements);
        r.add("/m/sync/glucose/", r::glucose);
        r.add("/m/sync/answers", r::answers);
        r.add("/m/sync/dietPlan", r::dietPlan);
        r.add("/m/sync/version", r::version);
        r.add("/m/sync/weights", r::weights);
        r.add("/m/sync/feedback", (ex, c) -> r.append(ex, c, "syncFeedback"));
        r.add("/m/sync/foods", (ex, c) -> r.changedSince(ex, "foods.json"));
        r.add("/m/sync/dietLog", r::dietLog);
        r.add("/m/sync/ratings", r::ratings);
        r.add("/m/sync/homeAddOn", r::homeAddOn);
        r.add("/m/sync/searchSuggestions", (ex, c) -> r.append(ex, c, "syncSearchSuggestions"));
        r.add("/m/sync/habits", r::habits);
        r.add("/m/sync/loggedHabits", r::loggedHabits);
        r.add("/m/sync/loggedMedicine", r::loggedMedicine);
        r.add("/m/sync/strip", r::strip);
        r.add("/m/sync/habitList", r::habitList);
        r.add("/m/sync/clientHabits", (ex, c) -> new JSONObject().put("client_habits", list(c, "syncClientHabits")));
        r.add("/m/sync/clientMessages", r::clientMessages);
        r.add("/m/sync/clientMedicine", r::clientMedicine);
        r.add("/m/sync/motivationForm", r::motivationForm);
        r.add("/m/sync/activationDate", r::activationDate);
        r.add("/m/sync/diabetes", r::diabetes);
        r.add("/m/sync/bootcamp", r::bootcamp);
        r.add("/m/sync/achievementPopup", r::achievementPopup);
    }

    private void add(String path, Sync sync) {
        server.serve(path, ex -> {
            JSONObject client = server.requireClient(ex);
            if (client == null) {
                return;
            }
            Object reply;
            synchronized (client) {
                reply = sync.reply(ex, client);
            }
            if (reply != null) {
                AppServer.json(ex, reply);
            }
        });
    }

    // ---------------------------------------------------------------------------------------------
    // Helpers

    static JSONObject content() throws JSONException {
        return new JSONObject(AppServer.data("sync/content.json"));
    }

    /** A reply whose "prefs" object the app stores in its preferences. */
    static JSONObject prefs() throws JSONException {
        return new JSONObject().put("prefs", new JSONObject());
    }

    /** The client's list under key, created empty when missing. */
    static JSONArray list(JSONObject client, String key) throws JSONException {
        JSONArray list = client.optJSONArray(key);
        if (list == null) {
            list = new JSONArray();
            client.put(key, list);
        }
        return list;
    }

    static JSONObject wizard(JSONObject client) {
        JSONObject wizard = client.optJSONObject("wizard");
        return wizard == null ? new JSONObject() : wizard;
    }

    static boolean isPost(HttpExchange ex) {
        return "POST".equals(ex.getRequestMethod());
    }

    public static long dayStart(long time) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Text of a server path as a whole URL of this server; other text unchanged. */
    String abs(String text) {
        return text.startsWith("/") ? server.url() + text : text;
    }

    String referralLink(JSONObject client) throws JSONException {
        return server.url() + "/r/" + client.getString("CLIENT_ID");
    }

    /** A copy of the object with its server paths made whole and _link_ replaced. */
    JSONObject filled(JSONObject object, JSONObject client) throws JSONException {
        JSONObject copy = new JSONObject();
        for (Iterator<String> keys = object.keys(); keys.hasNext(); ) {
            String key = keys.next();
            Object value = object.get(key);
            copy.put(key, value instanceof String ? abs((String) value).replace("_link_", referralLink(client)) : value);
        }
        return copy;
    }

    boolean isPaid(JSONObject client) {
        return "active".equalsIgnoreCase(client.optString("client_status"));
    }

    /** The confirmed activation date, else the sign-up time. */
    long programStart(JSONObject client) {
        return dayStart(client.optLong("syncActivationDate", client.optLong("createdAt", System.currentTimeMillis())));
    }

    int programDay(JSONObject client) {
        return (int) Math.max(0, (dayStart(System.currentTimeMillis()) - programStart(client)) / DAY);
    }

    boolean isDiabetic(JSONObject client) throws JSONException {
        return wizard(client).optString("medicalMainCondition").toLowerCase(Locale.ENGLISH).contains("diabet")
                || list(client, "syncGlucose").length() > 0
                || (client.optJSONObject(WebRoutes.FORMS) != null && client.getJSONObject(WebRoutes.FORMS).has("glucose"));
    }

    /** Weights by date, oldest first. */
    static JSONArray sortedWeights(JSONObject client) throws JSONException {
        JSONArray weights = list(client, "syncWeights");
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < weights.length(); i++) {
            sorted.add(weights.getJSONObject(i));
        }
        sorted.sort((a, b) -> Long.compare(a.optLong("date"), b.optLong("date")));
        return new JSONArray(sorted);
    }

    static double weightLoss(JSONObject client) throws JSONException {
        JSONArray weights = sortedWeights(client);
        return weights.length() < 2 ? 0 : weights.getJSONObject(0).getDouble("weight")
                - weights.getJSONObject(weights.length() - 1).getDouble("weight");
    }

    /** Days (dd-MM-yyyy) with a logged food, or with finish my day when finished. */
    static Set<String> dietDays(JSONObject client, boolean finished) throws JSONException {
        Set<String> days = new HashSet<>();
        JSONArray entries = list(client, "syncDietLog");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            if (!e.optBoolean("is_deleted") && (!finished || e.optBoolean("finish_my_day"))) {
                days.add(e.optString("date"));
            }
        }
        return days;
    }

    int dietLogPercentage(JSONObject client) throws JSONException {
        return Math.min(100, dietDays(client, false).size() * 100 / (programDay(client) + 1));
    }

    static String today() {
        return OtherRoutes.day(new Date());
    }

    static boolean recent(JSONArray items, String key, long since) throws JSONException {
        for (int i = 0; i < items.length(); i++) {
            if (items.getJSONObject(i).optLong(key) >= since) {
                return true;
            }
        }
        return false;
    }

    /** The array of the request body under key, or null after answering 400. */
    static JSONArray bodyList(HttpExchange ex, String key) throws IOException, JSONException {
        JSONObject body = OtherRoutes.jsonBody(ex);
        if (body == null) {
            return null;
        }
        JSONArray items = body.optJSONArray(key);
        if (items == null) {
            AppServer.reply(ex, 400, "application/json", OtherRoutes.status("failure", key + " needed").toString());
        }
        return items;
    }

    /** Adds the items to the client's list, replacing the ones with the same value of idKeys. */
    static void merge(JSONObject client, String key, JSONArray items, String... idKeys) throws JSONException {
        JSONArray list = list(client, key);
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            int found = -1;
            for (int j = 0; j < list.length() && found < 0; j++) {
                boolean same = true;
                for (String idKey : idKeys) {
                    same &= String.valueOf(item.opt(idKey)).equals(String.valueOf(list.getJSONObject(j).opt(idKey)));
                }
                found = same ? j : -1;
            }
            if (found >= 0) {
                list.put(found, item);
            } else {
                list.put(item);
            }
        }
    }

    static long nextId(JSONObject client) throws JSONException {
        long id = client.optLong("syncNextId", 1);
        client.put("syncNextId", id + 1);
        return id;
    }

    // ---------------------------------------------------------------------------------------------
    // Settings and content

    Object appSetting(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject content = content();
        JSONObject prefs = filled(content.getJSONObject("appSetting"), client);
        // The app puts its own server address before helUrl.
        prefs.put("helUrl", content.getJSONObject("appSetting").getString("helUrl"));
        prefs.put("referralLink", referralLink(client));
        prefs.put("clientSourceType", client.optString("source"));
        prefs.put("membershipPackage", client.optString("membershipPackage"));
        prefs.put("isPostAllow", !client.optBoolean("guest"));
        JSONObject courses = client.optJSONObject("courses");
        prefs.put("isEnrolledPlan", courses != null && courses.length() > 0);
        prefs.put("monthlyReviewFlag", programDay(client) >= content.getInt("monthlyReviewDays"));
        JSONObject proPlan = client.optJSONObject("proPlan");
        prefs.put("has_pro_plan", proPlan != null);
        prefs.put("pro_plan_start_date", proPlan == null ? 0 : proPlan.optLong("start"));
        prefs.put("pro_plan_end_date", proPlan == null ? 0 : proPlan.optLong("end"));
        return new JSONObject().put("prefs", prefs);
    }

    Object appContent(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("mobileAppContent", filled(content().getJSONObject("mobileAppContent"), client));
        return reply;
    }

    Object offerPopup(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject banner = filled(content().getJSONObject("productBanner"), client).put("show_popup", !isPaid(client));
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("productBannerContent", banner);
        return reply;
    }

    Object induction(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject induction = content().getJSONObject("induction");
        int day = programDay(client);
        JSONObject details = new JSONObject().put("IS_IN_INDUCTION", day < induction.getInt("days"))
                .put("HEADER_TEXT", induction.getString("HEADER_TEXT")).put("data", induction.getJSONArray("data"));
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("inductionDetails", details)
                .put("videoTutorial", day < induction.getInt("tutorialDays"))
                .put("videoTutorialIcon", abs(induction.getString("videoTutorialIcon")))
                .put("videoTutorialIconHi", abs(induction.getString("videoTutorialIconHi")));
        // a paid client's sync skips the settings step (appSetting): the settings its screens read come here
        JSONObject settings = ((JSONObject) appSetting(ex, client)).getJSONObject("prefs");
        for (String key : new String[] {"referralLink", "referralBanner", "referralBannerHi", "referralImage", "referralText",
                "referralType", "app_share_image", "book_lab_test", "health_dollar_info_url", "isPostAllow"}) {
            reply.getJSONObject("prefs").put(key, settings.get(key));
        }
        return reply;
    }

    /** The rows of the file changed after the "since" time, and the time to ask from next. */
    Object changedSince(HttpExchange ex, String file) throws IOException, JSONException {
        long since = (long) OtherRoutes.number(String.valueOf(AppServer.params(ex).get("since")));
        JSONArray rows = new JSONArray(AppServer.data("sync/" + file));
        JSONArray changed = new JSONArray();
        for (int i = 0; i < rows.length(); i++) {
            if (rows.getJSONObject(i).getLong("updated_on") > since) {
                changed.put(rows.getJSONObject(i));
            }
        }
        return new JSONObject().put(file.replace(".json", ""), changed).put("time", System.currentTimeMillis());
    }

    Object dailyTip(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray tips = content().getJSONArray("dailyTips");
        JSONObject tip = tips.getJSONObject(programDay(client) % tips.length());
        JSONObject languages = new JSONObject();
        for (Iterator<String> keys = tip.keys(); keys.hasNext(); ) {
            String language = keys.next();
            languages.put(language, filled(tip.getJSONObject(language), client));
        }
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("dailyTipsContent", languages);
        return reply;
    }

    /** BMI at the start, now and at the target weight, and the share of the goal reached. */
    Object possibleCar(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject wizard = wizard(client);
        double height = OtherRoutes.number(wizard.optString("heightInCm")) / 100;
        JSONArray weights = sortedWeights(client);
        double initial = OtherRoutes.number(wizard.optString("weight", client.optString("weight")));
        double current = initial;
        if (weights.length() > 0) {
            initial = initial > 0 ? initial : weights.getJSONObject(0).getDouble("weight");
            current = weights.getJSONObject(weights.length() - 1).getDouble("weight");
        }
        double target = OtherRoutes.number(wizard.optString("weightTarget"));
        JSONObject car = new JSONObject();
        car.put("initial_bmi", height > 0 ? String.valueOf(Math.round(initial / (height * height))) : "");
        car.put("current_bmi", height > 0 ? Math.round(current / (height * height)) : 0);
        car.put("target_bmi", height > 0 ? String.valueOf(Math.round(target / (height * height))) : "");
        car.put("goal_achieved_percentage", goalPercentage(initial, current, target));
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("possibleCarContent", car);
        return reply;
    }

    static int goalPercentage(double initial, double current, double target) {
        if (initial <= 0 || target <= 0 || initial == target) {
            return 0;
        }
        return (int) Math.max(0, Math.min(100, Math.round((initial - current) * 100 / (initial - target))));
    }

    Object influence(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject influence = content().getJSONObject("influence");
        JSONObject data = filled(influence, client).put("display", programDay(client) >= influence.getInt("fromDay"));
        // Clients who signed up through this client's link, and those of them who bought a plan
        int referred = 0, bought = 0;
        for (JSONObject other : server.clients.values()) {
            if (client.getString("CLIENT_ID").equals(other.optString("referredBy"))) {
                referred++;
                bought += other.optJSONArray("purchases") != null && other.getJSONArray("purchases").length() > 0 ? 1 : 0;
            }
        }
        data.put("app_downloads", referred).put("package_bought", bought)
                .put("referral_earned", bought * influence.getInt("rewardPerPackage"))
                .put("total_referral_earned", influence.getInt("total_package_bought") * influence.getInt("rewardPerPackage"))
                .put("influential_score", referred >= influence.getInt("total_app_download") / 2 ? "High" : referred > 0 ? "Medium" : "Low");
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("influenceData", data);
        return reply;
    }

    Object homeAddOn(HttpExchange ex, JSONObject client) throws JSONException {
        String condition = wizard(client).optString("medicalMainCondition").toLowerCase(Locale.ENGLISH);
        JSONArray items = content().getJSONArray("homeAddOn");
        JSONArray shown = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            if (item.optString("condition").isEmpty() || condition.contains(item.getString("condition"))) {
                shown.put(filled(item, client));
            }
        }
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("getHomePageAddOn", shown);
        return reply;
    }

    Object clientMessages(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("clientMessages", filled(content().getJSONObject("clientMessages"), client));
        return reply;
    }

    Object version(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        JSONObject version = content().getJSONObject("version");
        int code = (int) OtherRoutes.number(String.valueOf(AppServer.params(ex).get("version_code")));
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("version", String.valueOf(code))
                .put("upgrade", code < version.getInt("latestVersionCode"))
                .put("force_upgrade", code < version.getInt("minVersionCode"));
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Progress: tasks, strip, achievements, scores

    /** The rule of a task or strip holds when its data is missing. */
    boolean needs(JSONObject client, String rule) throws JSONException {
        long weekAgo = System.currentTimeMillis() - 7 * DAY;
        switch (rule) {
            case "weight":
                return !recent(list(client, "syncWeights"), "date", weekAgo);
            case "glucose":
                return isDiabetic(client) && !recent(list(client, "syncGlucose"), "date_value", weekAgo);
            case "dietLog":
                return !dietDays(client, false).contains(today());
            default:
                return false;
        }
    }

    /** Records the tasks acted on; answers the open ones, leaving out those acted on today. */
    Object pendingTasks(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        JSONArray done = isPost(ex) ? bodyList(ex, "tasks") : new JSONArray();
        if (done == null) {
            return null;
        }
        JSONObject actions = client.optJSONObject("syncTaskActions");
        if (actions == null) {
            actions = new JSONObject();
            client.put("syncTaskActions", actions);
        }
        for (int i = 0; i < done.length(); i++) {
            actions.put(done.getJSONObject(i).getString("action"), System.currentTimeMillis());
        }
        JSONArray templates = content().getJSONArray("pendingTasks");
        JSONArray tasks = new JSONArray();
        long todayStart = dayStart(System.currentTimeMillis());
        for (int i = 0; i < templates.length(); i++) {
            JSONObject task = templates.getJSONObject(i);
            if (needs(client, task.getString("rule")) && actions.optLong(task.getString("action")) < todayStart) {
                tasks.put(new JSONObject().put("action", task.getString("action"))
                        .put("content", task.getString("content")).put("content_hi", task.getString("content_hi")));
            }
        }
        return new JSONObject().put("tasks", tasks);
    }

    Object strip(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject strips = content().getJSONObject("strips");
        String rule = needs(client, "weight") ? "weight" : needs(client, "dietLog") ? "dietLog" : "done";
        JSONObject strip = filled(strips.getJSONObject(rule), client).put("dateStr", today());
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("clientStripContent", strip);
        return reply;
    }

    /** The achievements whose condition the client's data meets. */
    JSONArray earned(JSONObject client) throws JSONException {
        JSONArray all = content().getJSONArray("achievements");
        JSONArray earned = new JSONArray();
        int weights = list(client, "syncWeights").length();
        int finishedDays = dietDays(client, true).size();
        double loss = weightLoss(client);
        for (int i = 0; i < all.length(); i++) {
            JSONObject a = all.getJSONObject(i);
            if (weights >= a.optInt("weights") && finishedDays >= a.optInt("finishedDays")
                    && loss >= a.optDouble("weightLossKg", 0)) {
                earned.put(new JSONObject().put("achievement_type_id", a.getString("achievement_type_id"))
                        .put("achievement_name", a.getString("achievement_name"))
                        .put("url", abs(a.getString("url"))).put("priority", a.getInt("priority")));
            }
        }
        return earned;
    }

    Object achievements(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray earned = earned(client);
        JSONArray frames = content().getJSONArray("challengeFrame");
        for (int i = 0; i < frames.length(); i++) {
            frames.put(i, filled(frames.getJSONObject(i), client));
        }
        int day = programDay(client);
        JSONObject wizard = wizard(client);
        JSONArray weights = sortedWeights(client);
        double initial = OtherRoutes.number(wizard.optString("weight", client.optString("weight")));
        double current = weights.length() > 0 ? weights.getJSONObject(weights.length() - 1).getDouble("weight") : initial;
        int goal = goalPercentage(initial, current, OtherRoutes.number(wizard.optString("weightTarget")));
        int habits = (int) Math.round(habitProgress(client).optDouble("HABIT_OVERALL_PROGRESS", 0));
        int logged30 = 0;
        for (String date : dietDays(client, false)) {
            Date d = parseDay(date);
            if (d != null && d.getTime() >= dayStart(System.currentTimeMillis()) - 29 * DAY) {
                logged30++;
            }
        }
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("client_achievements", earned).put("challengeFrame", frames)
                .put("activedays", String.valueOf(day + 1))
                .put("overAllScore", (dietLogPercentage(client) + habits + goal) / 3)
                .put("last30DayScore", logged30 * 100 / Math.min(30, day + 1));
        milestone(client, reply, savings(healthDollars(client, foods(), budget(client))));
        return reply;
    }

    /** All that was saved: the running balance of the last balance row. */
    static double savings(JSONArray balances) throws JSONException {
        return balances.length() == 0 ? 0 : balances.getJSONObject(balances.length() - 1).getDouble("balance");
    }

    /** The children sponsored, one per 100 saved; a milestone reached since the last reply plays the dashboard's animation once. */
    static void milestone(JSONObject client, JSONObject reply, double savings) throws JSONException {
        int count = (int) Math.max(0, savings) / 100;
        reply.getJSONObject("prefs").put("milestoneCount", count);
        if (count > client.optInt("milestoneShown")) {
            client.put("milestoneShown", count);
            reply.getJSONObject("prefs").put("canShowMilesStoneAnim", true);
        }
    }

    static Date parseDay(String day) {
        try {
            return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).parse(day);
        } catch (Exception e) {
            return null;
        }
    }

    /** The first earned achievement not yet shown as a popup; shown once. */
    Object achievementPopup(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray earned = earned(client);
        JSONArray shown = list(client, "syncPopupShown");
        JSONObject popup = filled(content().getJSONObject("achievementPopup"), client).put("show_popup", false);
        for (int i = 0; i < earned.length() && !popup.getBoolean("show_popup"); i++) {
            String id = earned.getJSONObject(i).getString("achievement_type_id");
            boolean seen = false;
            for (int j = 0; j < shown.length(); j++) {
                seen |= id.equals(shown.getString(j));
            }
            if (!seen) {
                shown.put(id);
                popup.put("show_popup", true).put("image_url", earned.getJSONObject(i).getString("url"));
            }
        }
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("getAchievementDetailsForPopup", popup);
        return reply;
    }

    Object diabetes(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("diabetes_flag", isDiabetic(client));
        return reply;
    }

    Object bootcamp(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject bootcamp = content().getJSONObject("bootcamp");
        JSONObject courses = client.optJSONObject("courses");
        boolean nutri = courses != null && courses.has(bootcamp.getString("nutriCourseId"));
        JSONObject progress = client.optJSONObject("videoProgress");
        int watched = progress == null ? 0 : progress.length();
        JSONObject littleVoice = client.optJSONObject("littleVoice");
        boolean lvWatched = littleVoice != null && littleVoice.length() > 0;
        boolean priority = false;
        JSONArray answers = list(client, "syncAnswers");
        for (int i = 0; i < answers.length(); i++) {
            priority |= answers.getJSONObject(i).optInt("question_id") == bootcamp.getInt("priorityQuestionId");
        }
        JSONObject reply = prefs();
        // isnutricert only for clients in the nutrition course (null leaves it out)
        reply.getJSONObject("prefs").put("isnutricert", nutri ? "true" : null)
                .put("ntlCoursePer", String.valueOf(nutri ? Math.min(100, watched * 100 / bootcamp.getInt("nutriCourseVideos")) : 0))
                .put("nutricount", String.valueOf(courses == null ? 0 : courses.length()))
                .put("IS_LV_VIDEO_WATCHED", String.valueOf(lvWatched))
                .put("IS_PRIORITY_FORM_FILLED", String.valueOf(priority))
                .put("showLittleVoice", !lvWatched);
        return reply;
    }

    // ---------------------------------------------------------------------------------------------
    // Uploads and their downloads

    /** Keeps the posted object, stamped with its time, in the client's list under key. */
    Object append(HttpExchange ex, JSONObject client, String key) throws IOException, JSONException {
        if (!isPost(ex)) {
            return new JSONObject().put(key, list(client, key));
        }
        JSONObject body = OtherRoutes.jsonBody(ex);
        if (body == null) {
            return null;
        }
        body.put("received_on", System.currentTimeMillis());
        list(client, key).put(body);
        return OtherRoutes.status("success", "Saved");
    }

    Object answers(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        if (isPost(ex)) {
            JSONArray items = bodyList(ex, "answers");
            if (items == null) {
                return null;
            }
            merge(client, "syncAnswers", items, "question_id", "fordate", "time_stamp");
            return new JSONObject().put("saved", items.length());
        }
        return new JSONObject().put("answers", list(client, "syncAnswers"));
    }

    Object weights(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        if (isPost(ex)) {
            JSONArray items = bodyList(ex, "weights");
            if (items == null) {
                return null;
            }
            merge(client, "syncWeights", items, "date");
            return new JSONObject().put("saved", items.length());
        }
        JSONArray weights = sortedWeights(client);
        float awl = 0;
        if (weights.length() > 1) {
            long weeks = Math.max(1, (weights.getJSONObject(weights.length() - 1).getLong("date")
                    - weights.getJSONObject(0).getLong("date")) / (7 * DAY));
            awl = (float) (weightLoss(client) / weeks);
        }
        JSONObject reply = prefs().put("weights", weights);
        reply.getJSONObject("prefs").put("awl", awl);
        return reply;
    }

    /** Takes the readings not yet sent, then answers all of the client's readings. */
    Object glucose(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        String[] path = OtherRoutes.segments(ex, "/m/sync/glucose/");
        if (path.length != 1 || !path[0].equals(client.getString("CLIENT_ID"))) {
            AppServer.reply(ex, 403, "application/json", OtherRoutes.status("failure", "Not your client id").toString());
            return null;
        }
        if (isPost(ex)) {
            JSONArray items = bodyList(ex, "readings");
            if (items == null) {
                return null;
            }
            merge(client, "syncGlucose", items, "date_value", "meal_type");
        }
        JSONArray readings = new JSONArray(list(client, "syncGlucose").toString());
        // and the readings entered on the glucose form page
        JSONObject forms = client.optJSONObject(WebRoutes.FORMS);
        JSONArray entered = forms == null ? null : forms.optJSONArray("glucose");
        for (int i = 0; entered != null && i < entered.length(); i++) {
            JSONObject entry = entered.getJSONObject(i);
            long date = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).parse(entry.getString("date"), new ParsePosition(0)).getTime();
            readings.put(new JSONObject().put("glucose_value", Double.parseDouble(entry.getString("glucoseValue")))
                    .put("date_value", date).put("meal_type", entry.getString("mealType")));
        }
        return new JSONObject().put("readings", readings);
    }

    Object dietLog(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        if (!isPost(ex)) {
            return new JSONObject().put("entries", list(client, "syncDietLog"));
        }
        JSONArray items = bodyList(ex, "entries");
        if (items == null) {
            return null;
        }
        merge(client, "syncDietLog", items, "local_id");
        JSONObject reply = prefs();
        reply.getJSONObject("prefs").put("FINISH_MY_DAY_COUNT", dietDays(client, true).size())
                .put("dietLogPercentage", dietLogPercentage(client));
        return reply;
    }

    Object ratings(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        JSONObject reply = prefs();
        if (isPost(ex)) {
            JSONArray items = bodyList(ex, "ratings");
            if (items == null) {
                return null;
            }
            merge(client, "syncRatings", items, "food_id");
        } else {
            reply.put("ratings", list(client, "syncRatings"));
            int programRating = 0;
            JSONArray answers = list(client, "syncAnswers");
            long latest = -1;
            // the programme's stars, not the 0 to 10 of the NPS question
            Set<Integer> nps = new HashSet<>();
            JSONArray questions = new JSONArray(AppServer.data("sync/questions.json"));
            for (int i = 0; i < questions.length(); i++) {
                if ("NPS_ALERT".equals(questions.getJSONObject(i).getString("question_type"))) {
                    nps.add(questions.getJSONObject(i).getInt("question_id"));
                }
            }
            for (int i = 0; i < answers.length(); i++) {
                JSONObject answer = answers.getJSONObject(i);
                JSONObject text = new JSONObject(answer.optString("answer", "{}").startsWith("{") ? answer.optString("answer") : "{}");
                if (text.has("ratingcount") && !nps.contains(answer.optInt("question_id")) && answer.optLong("time_stamp") > latest) {
                    latest = answer.optLong("time_stamp");
                    programRating = (int) OtherRoutes.number(text.optString("ratingcount"));
                }
            }
            reply.getJSONObject("prefs").put("programrating", programRating);
        }
        reply.getJSONObject("prefs").put("totalFoodRatings", list(client, "syncRatings").length());
        return reply;
    }

    /** The diet charts dated from the program start, the health dollar days and the dieticians. */
    Object dietPlan(HttpExchange ex, JSONObject client) throws JSONException {
        JSONObject plan = new JSONObject(AppServer.data("sync/dietplan.json"));
        Map<Integer, JSONObject> foods = foods();
        JSONArray charts = new JSONArray();
        JSONArray phases = plan.getJSONArray("phases");
        long start = programStart(client);
        for (int i = 0; i < phases.length(); i++) {
            JSONObject phase = phases.getJSONObject(i);
            JSONObject chart = new JSONObject().put("ID", i + 1).put("PHASE", phase.getString("PHASE"))
                    .put("DISPLAYNAME", phase.getString("DISPLAYNAME"));
            if (phase.getInt("days") > 0) {
                chart.put("START_DATE", String.valueOf(start));
                start += phase.getInt("days") * DAY;
                chart.put("END_DATE", String.valueOf(start - 1));
            } else {
                // the open phase after the others (the app parses every chart's dates): a year on
                chart.put("START_DATE", String.valueOf(start)).put("END_DATE", String.valueOf(start + 365 * DAY - 1));
            }
            JSONArray plans = phase.getJSONArray("plans");
            JSONArray dietPlans = new JSONArray();
            for (int j = 0; j < plans.length(); j++) {
                JSONObject meals = plans.getJSONObject(j).getJSONObject("meals");
                JSONObject dietPlan = new JSONObject().put("ID", (i + 1) * 10 + j + 1)
                        .put("PLAN_NAME", plans.getJSONObject(j).getString("PLAN_NAME"));
                for (Iterator<String> keys = meals.keys(); keys.hasNext(); ) {
                    String meal = keys.next();
                    JSONArray items = meals.getJSONArray(meal);
                    for (int k = 0; k < items.length(); k++) {
                        JSONObject item = items.getJSONObject(k);
                        JSONObject food = foods.get(item.getInt("FOOD_ID"));
                        item.put("FOOD_NAME", food == null ? "" : food.getString("food_name"))
                                .put("ROW", k).put("COLUMN", 0).put("COL_NO", 0).put("COMPALSORY", false);
                    }
                    dietPlan.put(meal, items);
                }
                dietPlans.put(dietPlan);
            }
            charts.put(chart.put("DIET_PLAN", dietPlans));
        }
        int budget = budget(client);
        JSONArray balances = healthDollars(client, foods, budget);
        double savings = savings(balances);
        JSONObject reply = prefs().put("dietCharts", charts).put("hdBalance", balances).put("dieticians", dieticians());
        reply.getJSONObject("prefs").put("healthDollorBudget", budget).put("totalSavings", savings);
        milestone(client, reply, savings);
        return reply;
    }

    /** The client's daily health dollar budget: its own, else the plan's. */
    static int budget(JSONObject client) throws JSONException {
        int own = client.optInt("healthDollorBudget", 0);
        return own > 0 ? own : new JSONObject(AppServer.data("sync/dietplan.json")).getInt("budget");
    }

    static Map<Integer, JSONObject> foods() throws JSONException {
        JSONArray rows = new JSONArray(AppServer.data("sync/foods.json"));
        Map<Integer, JSONObject> foods = new HashMap<>();
        for (int i = 0; i < rows.length(); i++) {
            foods.put(rows.getJSONObject(i).getInt("food_id"), rows.getJSONObject(i));
        }
        return foods;
    }

    /** Health dollars of a logged food, as the app's FoodEntity.convertHealthDollars counts them. */
    static long healthDollars(JSONObject food, double qty, String unit) {
        double factor = unit.equalsIgnoreCase(food.optString("food_unit")) ? 1
                : unit.equalsIgnoreCase(food.optString("unit2")) ? food.optDouble("conversionfactor2", 0)
                : unit.equalsIgnoreCase(food.optString("unit3")) ? food.optDouble("conversionfactor3", 0)
                : unit.equalsIgnoreCase(food.optString("unit4")) ? food.optDouble("conversionfactor4", 0) : 0;
        return Math.max(0, Math.round(food.optDouble("healthdollars", 0) * factor * qty / 100));
    }

    /** One balance row a logged day: the budget earned, the dollars spent, saved and the running balance. */
    JSONArray healthDollars(JSONObject client, Map<Integer, JSONObject> foods, int budget) throws JSONException {
        Map<String, Long> spent = new TreeMap<>((a, b) -> parseDay(a).compareTo(parseDay(b)));
        JSONArray entries = list(client, "syncDietLog");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject e = entries.getJSONObject(i);
            JSONObject food = foods.get((int) OtherRoutes.number(e.optString("food_id")));
            if (e.optBoolean("is_deleted") || parseDay(e.optString("date")) == null) {
                continue;
            }
            long dollars = food == null ? 0 : healthDollars(food, OtherRoutes.number(e.optString("qty")), e.optString("unit"));
            spent.put(e.getString("date"), spent.getOrDefault(e.getString("date"), 0L) + dollars);
        }
        JSONArray balances = new JSONArray();
        double balance = 0;
        for (Map.Entry<String, Long> day : spent.entrySet()) {
            double saved = budget - day.getValue();
            balance += saved;
            balances.put(new JSONObject().put("dollarid", balances.length() + 1)
                    .put("client_id", Long.parseLong(client.getString("CLIENT_ID")))
                    // as the balance list reads it, e.g. "Sat Dec 14 00:00:00 +0530 2024"
                    .put("dollar_date", new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(parseDay(day.getKey())))
                    .put("earned", budget).put("spent", day.getValue()).put("saved", saved).put("balance", balance)
                    .put("credit", Math.max(0, saved)).put("createdon", day.getKey())
                    .put("last_update", String.valueOf(System.currentTimeMillis())));
        }
        return balances;
    }

    /** The dieticians with their slots of the coming days, each marked when any client booked it. */
    JSONArray dieticians() throws JSONException {
        JSONArray list = OtherRoutes.dieticians();
        JSONArray dieticians = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject d = list.getJSONObject(i);
            JSONArray schedule = new JSONArray();
            for (Date slot : OtherRoutes.slots(d)) {
                schedule.put(new JSONObject().put("date", dayStart(slot.getTime())).put("from_time", slot.getTime())
                        .put("to_time", slot.getTime() + OtherRoutes.SLOT_MINUTES * 60000L)
                        .put("is_booked", isBooked(d.getString("id"), slot.getTime())));
            }
            dieticians.put(new JSONObject().put("server_id", d.getString("id")).put("name", d.getString("name"))
                    .put("schedule", schedule));
        }
        return dieticians;
    }

    boolean isBooked(String dieticianId, long slot) throws JSONException {
        for (JSONObject other : server.clients.values()) {
            JSONArray appointments = other.optJSONArray("appointments");
            for (int i = 0; appointments != null && i < appointments.length(); i++) {
                JSONObject a = appointments.getJSONObject(i);
                long start = a.optLong("start");
                if ("BOOKED".equals(a.optString("status")) && dieticianId.equals(a.optString("DIETICIAN_ID"))
                        && slot >= start && slot < start + a.optInt("DURATION") * 60000L) {
                    return true;
                }
            }
        }
        return false;
    }

    Object activationDate(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        JSONObject body = OtherRoutes.jsonBody(ex);
        if (body == null) {
            return null;
        }
        if (!body.has("program_start_date")) {
            AppServer.reply(ex, 400, "application/json", OtherRoutes.status("failure", "program_start_date needed").toString());
            return null;
        }
        long start = body.getLong("program_start_date");
        client.put("syncActivationDate", start);
        client.put("program_start_date", new SimpleDateFormat("dd-MM-yy", Locale.ENGLISH).format(new Date(start)));
        return OtherRoutes.status("success", "Activation date saved");
    }

    // ---------------------------------------------------------------------------------------------
    // Habits, medicines and the motivation form

    /** Keeps the habits the client created and the ones it assigned itself; answers the assigned ones' ids. */
    Object habits(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        JSONObject body = OtherRoutes.jsonBody(ex);
        if (body == null) {
            return null;
        }
        JSONArray created = body.optJSONArray("habits");
        if (created != null) {
            merge(client, "syncHabits", created, "habit_name");
        }
        JSONArray ids = new JSONArray();
        JSONArray assigned = body.optJSONArray("client_habits");
        JSONArray kept = list(client, "syncClientHabits");
        for (int i = 0; assigned != null && i < assigned.length(); i++) {
            JSONObject habit = assigned.getJSONObject(i);
            long serverId = 0;
            for (int j = 0; j < kept.length(); j++) {
                if (kept.getJSONObject(j).optString("habit_name").equals(habit.optString("habit_name"))) {
                    serverId = kept.getJSONObject(j).getLong("server_id");
                }
            }
            habit.put("server_id", serverId > 0 ? serverId : nextId(client));
            ids.put(new JSONObject().put("local_id", habit.opt("local_id")).put("server_id", habit.getLong("server_id")));
            habit.remove("local_id");
        }
        if (assigned != null) {
            merge(client, "syncClientHabits", assigned, "habit_name");
        }
        return new JSONObject().put("client_habits", ids);
    }

    Object loggedHabits(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        if (isPost(ex)) {
            return logged(ex, client, "syncLoggedHabits", "habit_name");
        }
        JSONObject reply = new JSONObject().put("logged", list(client, "syncLoggedHabits"));
        return reply.put("prefs", habitProgress(client));
    }

    Object loggedMedicine(HttpExchange ex, JSONObject client) throws IOException, JSONException {
        if (isPost(ex)) {
            return logged(ex, client, "syncLoggedMedicine", "medicine_name");
        }
        return new JSONObject().put("logged", list(client, "syncLoggedMedicine"));
    }

    /** Keeps the posted day logs (one a name and day) and answers their server ids. */
    Object logged(HttpExchange ex, JSONObject client, String key, String nameKey) throws IOException, JSONException {
        JSONArray items = bodyList(ex, "logged");
        if (items == null) {
            return null;
        }
        JSONArray kept = list(client, key);
        JSONArray ids = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            long serverId = 0;
            for (int j = 0; j < kept.length(); j++) {
                JSONObject old = kept.getJSONObject(j);
                if (old.optString(nameKey).equals(item.optString(nameKey)) && old.optLong("done_on") == item.optLong("done_on")) {
                    serverId = old.getLong("server_id");
                }
            }
            item.put("server_id", serverId > 0 ? serverId : nextId(client));
            ids.put(new JSONObject().put("local_id", item.opt("local_id")).put("server_id", item.getLong("server_id")));
            item.remove("local_id");
        }
        merge(client, key, items, nameKey, "done_on");
        return new JSONObject().put("logged", ids);
    }

    /** Per habit the days it was due and the days it was logged, the overall share and the medals. */
    JSONObject habitProgress(JSONObject client) throws JSONException {
        JSONObject due = new JSONObject();
        JSONObject logged = new JSONObject();
        long today = dayStart(System.currentTimeMillis());
        JSONArray habits = list(client, "syncClientHabits");
        long totalDue = 0;
        for (int i = 0; i < habits.length(); i++) {
            JSONObject habit = habits.getJSONObject(i);
            long from = dayStart(habit.optLong("habits_from", today));
            long to = habit.isNull("habits_to") || habit.optLong("habits_to") == 0 ? today : Math.min(today, dayStart(habit.getLong("habits_to")));
            long days = Math.max(0, (to - from) / DAY + 1);
            due.put(habit.getString("habit_name"), days);
            logged.put(habit.getString("habit_name"), 0L);
            totalDue += days;
        }
        JSONArray logs = list(client, "syncLoggedHabits");
        long totalLogged = 0;
        for (int i = 0; i < logs.length(); i++) {
            JSONObject log = logs.getJSONObject(i);
            if (!log.optBoolean("removed") && logged.has(log.optString("habit_name"))) {
                logged.put(log.getString("habit_name"), logged.getLong(log.getString("habit_name")) + 1);
                totalLogged++;
            }
        }
        int medals = 0;
        for (Iterator<String> names = logged.keys(); names.hasNext(); ) {
            medals += logged.getLong(names.next()) >= 7 ? 1 : 0;
        }
        return new JSONObject().put("HABIT_COUNT_DETAILS", due).put("HABIT_LOGGED_DETAILS", logged)
                .put("HABIT_OVERALL_PROGRESS", totalDue == 0 ? 0f : totalLogged * 100f / totalDue)
                .put("habitMedalsCount", medals);
    }

    /** The dietician's habits and the ones the client created. */
    Object habitList(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray habits = new JSONArray();
        JSONArray catalogue = content().getJSONArray("habits");
        for (int i = 0; i < catalogue.length(); i++) {
            habits.put(catalogue.getJSONObject(i).put("habit_status", false));
        }
        JSONArray own = list(client, "syncHabits");
        for (int i = 0; i < own.length(); i++) {
            habits.put(own.getJSONObject(i));
        }
        return new JSONObject().put("habits", habits);
    }

    /** The medicines of the plan for the client's condition, running from the program start. */
    Object clientMedicine(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray prescribed = new JSONObject(AppServer.data("sync/dietplan.json")).getJSONArray("medicines");
        String condition = wizard(client).optString("medicalMainCondition").toLowerCase(Locale.ENGLISH);
        JSONArray medicines = new JSONArray();
        long start = programStart(client);
        for (int i = 0; i < prescribed.length(); i++) {
            JSONObject m = prescribed.getJSONObject(i);
            if (m.getString("condition").isEmpty() || condition.contains(m.getString("condition"))) {
                medicines.put(new JSONObject().put("medicine_id", m.getLong("medicine_id"))
                        .put("medicine_name", m.getString("medicine_name")).put("medicine_from", start)
                        .put("medicine_to", start + m.getInt("days") * DAY - 1));
            }
        }
        return new JSONObject().put("medicines", medicines);
    }

    /** The motivation questions with the client's latest answers; CONDITION_1 while one is open. */
    Object motivationForm(HttpExchange ex, JSONObject client) throws JSONException {
        JSONArray questions = new JSONArray(AppServer.data("sync/questions.json"));
        JSONArray answers = list(client, "syncAnswers");
        JSONArray form = new JSONArray();
        boolean open = false;
        for (int i = 0; i < questions.length(); i++) {
            JSONObject q = questions.getJSONObject(i);
            if (!"MOTIVATION".equals(q.getString("question_type"))) {
                continue;
            }
            String answer = "";
            long latest = -1;
            for (int j = 0; j < answers.length(); j++) {
                JSONObject a = answers.getJSONObject(j);
                if (a.optInt("question_id") == q.getInt("question_id") && a.optLong("time_stamp") > latest) {
                    latest = a.optLong("time_stamp");
                    String text = a.optString("answer");
                    answer = text.startsWith("{") ? new JSONObject(text).optString("answer", text) : text;
                }
            }
            open |= answer.isEmpty();
            form.put(new JSONObject().put("question", q.getString("verbiage")).put("answer", answer));
        }
        JSONObject reply = prefs().put("form", form);
        reply.getJSONObject("prefs").put("motivation_notification", open ? "CONDITION_1" : "");
        return reply;
    }
}
