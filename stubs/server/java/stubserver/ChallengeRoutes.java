/*
 * Replacement app server: the 7-day challenge paths (banner, enrolment, day content, video
 * progress, activities, ratings, community, messages). Days come from challenge.json; a day opens
 * when the activity of the day before is complete. Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class ChallengeRoutes {
    public final AppServer server;

    private ChallengeRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        ChallengeRoutes routes = new ChallengeRoutes(server);
        server.serve("/m/challengeBanner", routes::banner);
        server.serve("/m/challengeEnroll", routes::enroll);
        server.serve("/m/challengeDay", routes::day);
        server.serve("/m/videoProgress", routes::videoProgress);
        server.serve("/m/challengeActivity", routes::activity);
        server.serve("/m/videoRating", routes::videoRating);
        server.serve("/m/challengeRating", routes::challengeRating);
        server.serve("/m/community/whys", ex -> AppServer.json(ex, routes.community("whys")));
        server.serve("/m/community/stories", ex -> AppServer.json(ex, routes.community("stories")));
        server.serve("/m/challengeMessages", ex -> AppServer.json(ex, challenge().getJSONObject("messages")));
    }

    static JSONObject challenge() throws JSONException {
        return new JSONObject(AppServer.data("challenge.json"));
    }

    JSONArray community(String kind) throws JSONException {
        JSONArray list = challenge().getJSONArray(kind);
        for (int i = 0; i < list.length(); i++) {
            ContentRoutes.absolute(server, list.getJSONObject(i), "profile_pic");
        }
        return list;
    }

    static JSONObject dayOf(JSONArray days, int day) throws JSONException {
        return day >= 1 && day <= days.length() ? days.getJSONObject(day - 1) : null;
    }

    /** The challengeId parameter, 0 when it is not a number. */
    static int challengeId(Map<String, String> p) {
        try {
            return Integer.parseInt(p.get("challengeId"));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static String activityStatus(JSONObject state, int day) {
        if (state == null) {
            return "lock";
        }
        JSONObject activities = state.optJSONObject("activities");
        String status = activities == null ? "" : activities.optString(String.valueOf(day));
        if (!status.isEmpty()) {
            return status;
        }
        // an open day's activity unlocks once its video is watched (see videoProgress)
        return "lock";
    }

    /** A day is open once the client joined and the day before is complete. */
    static boolean dayOpen(JSONObject state, int day) {
        return state != null && (day == 1 || "complete".equals(activityStatus(state, day - 1)));
    }

    /** The first day whose activity is not complete, the last day when all are. */
    static int currentDay(JSONObject state, int total) {
        for (int day = 1; day <= total; day++) {
            if (!"complete".equals(activityStatus(state, day))) {
                return day;
            }
        }
        return total;
    }

    static boolean allComplete(JSONObject state, int total) {
        return "complete".equals(activityStatus(state, total));
    }

    int enrolledCount() {
        int count = 0;
        for (JSONObject client : server.clients.values()) {
            if (client.has("challenge")) {
                count++;
            }
        }
        return count;
    }

    public void banner(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject data = challenge();
        JSONObject state = client.optJSONObject("challenge");
        int total = data.getJSONArray("days").length();
        String type = AppServer.params(ex).get("challenge_type");
        JSONObject banner = new JSONObject();
        banner.put("challenge_enrolled", state != null);
        banner.put("challenge_day", state == null ? 0 : currentDay(state, total));
        // the certificate once the challenge is finished and rated (the app offers the rating while it has none)
        JSONObject ratings = client.optJSONObject("courseRatings");
        banner.put("certificate_url", state != null && allComplete(state, total) && ratings != null && ratings.has("7DC")
                ? server.url() + data.getString("certificate") : "");
        banner.put("users_registered", data.getInt("users_registered") + enrolledCount());
        banner.put("rating", ContentRoutes.avgRating(server, "7DC"));
        banner.put("challenge_type", type == null ? "7DC" : type);
        AppServer.json(ex, new JSONObject().put("data", banner));
    }

    /** Enrols the client; the reply's challenge_id is the day to start with. */
    public void enroll(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String type = AppServer.params(ex).get("challenge_type");
        synchronized (client) {
            if (!client.has("challenge")) {
                JSONObject state = new JSONObject();
                state.put("challenge_type", type == null || type.isEmpty() ? "7DC" : type);
                state.put("enrolledAt", System.currentTimeMillis());
                state.put("activities", new JSONObject());
                state.put("answers", new JSONObject());
                client.put("challenge", state);
            }
        }
        int total = challenge().getJSONArray("days").length();
        AppServer.json(ex, new JSONObject().put("challenge_id", currentDay(client.getJSONObject("challenge"), total)));
    }

    public void day(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject data = challenge();
        JSONArray days = data.getJSONArray("days");
        int dayNo = challengeId(AppServer.params(ex));
        JSONObject template = dayOf(days, dayNo);
        if (template == null) {
            AppServer.reply(ex, 404, "application/json", ProfileRoutes.status("failure").put("message", "No such day").toString());
            return;
        }
        JSONObject state = client.optJSONObject("challenge");
        JSONObject progress = client.optJSONObject("videoProgress");
        JSONObject earned = state == null ? null : state.optJSONObject("coins");
        String preferred = client.optString("preferredLanguage", "English");

        JSONObject video = new JSONObject();
        video.put("likes", template.getInt("likes"));
        video.put("views", template.getString("views"));
        video.put("preferred_language", preferred);
        video.put("selected_subtitles", client.optString("subtitleLanguage", ""));
        JSONArray languages = new JSONArray();
        JSONArray subtitles = new JSONArray();
        JSONArray langs = data.getJSONArray("languages");
        for (int i = 0; i < langs.length(); i++) {
            int videoId = template.getInt("video_id") + i * 100;
            JSONObject lang = new JSONObject();
            lang.put("languages", langs.getString(i));
            lang.put("video_id", videoId);
            lang.put("video_url", server.url() + "/m/video/" + videoId + ".mp4");
            lang.put("video_duration", template.getInt("video_duration"));
            lang.put("played_duration", progress == null ? 0 : progress.optInt(String.valueOf(videoId)));
            lang.put("associated_coins", template.getInt("video_coins"));
            lang.put("has_liked", false);
            languages.put(lang);
            subtitles.put(new JSONObject().put("language", langs.getString(i))
                    .put("subtitle_url", server.url() + "/m/subtitle/" + videoId + "-" + langs.getString(i) + ".srt"));
        }
        video.put("languages_details", languages);
        video.put("subtitle_details", subtitles);

        JSONObject activity = new JSONObject();
        activity.put("status", activityStatus(state, dayNo));
        activity.put("associated_coins", template.getInt("activity_coins"));
        JSONObject answers = state == null ? null : state.optJSONObject("answers");
        activity.put("activity_answer", answers != null && answers.has(String.valueOf(dayNo))
                ? answers.getJSONArray(String.valueOf(dayNo)) : new JSONArray());

        JSONArray details = new JSONArray();
        for (int d = 1; d <= days.length(); d++) {
            JSONObject t = days.getJSONObject(d - 1);
            String status = activityStatus(state, d);
            int played = progress == null ? 0 : progress.optInt(String.valueOf(t.getInt("video_id")));
            JSONObject detail = new JSONObject();
            detail.put("challenge_day", d);
            detail.put("challenge_status", dayOpen(state, d) ? "unlock" : "lock");
            detail.put("video_status", played >= t.getInt("video_duration") ? "complete" : played > 0 ? "enrolled" : dayOpen(state, d) ? "unlock" : "lock");
            detail.put("activity_status", status);
            detail.put("video_coin_earned", earned != null && earned.has("video-" + d));
            detail.put("activity_coin_earned", earned != null && earned.has("activity-" + d));
            detail.put("video_coins", earned == null ? 0 : earned.optInt("video-" + d));
            detail.put("activity_coins", earned == null ? 0 : earned.optInt("activity-" + d));
            detail.put("discussion_id", d);
            details.put(detail);
        }

        JSONObject discuss = new JSONObject();
        discuss.put("discuss_id", dayNo);
        discuss.put("discuss_title", template.getString("discuss_title"));
        discuss.put("discuss_chat", "");
        discuss.put("sendby_name", "Coach");
        discuss.put("sendby_image", server.url() + "/m/image/coach.png");

        JSONObject day = new JSONObject();
        day.put("video_details", video);
        day.put("activity_details", activity);
        day.put("challenge_details", details);
        day.put("discuss_details", discuss);
        AppServer.json(ex, new JSONObject().put("data", day));
    }

    /** Keeps how far a video was watched; watching one to the end earns its coins once. */
    public void videoProgress(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        int videoId;
        int seconds;
        try {
            videoId = Integer.parseInt(p.get("videoId"));
            seconds = (int) Double.parseDouble(p.get("currentTime"));
        } catch (RuntimeException e) {
            AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
            return;
        }
        synchronized (client) {
            if (!client.has("videoProgress")) {
                client.put("videoProgress", new JSONObject());
            }
            JSONObject progress = client.getJSONObject("videoProgress");
            progress.put(String.valueOf(videoId), Math.max(seconds, progress.optInt(String.valueOf(videoId))));
            JSONArray days = challenge().getJSONArray("days");
            JSONObject state = client.optJSONObject("challenge");
            for (int d = 1; state != null && d <= days.length(); d++) {
                JSONObject t = days.getJSONObject(d - 1);
                if (t.getInt("video_id") == videoId % 100 + 100 && dayOpen(state, d) && seconds * 10 >= t.getInt("video_duration") * 9
                        && "lock".equals(activityStatus(state, d))) {
                    state.getJSONObject("activities").put(String.valueOf(d), "unlock");
                }
                if (t.getInt("video_id") == videoId % 100 + 100 && seconds >= t.getInt("video_duration")) {
                    earnOnce(client, state, "video-" + d, t.getInt("video_coins"), "Watched the video of day " + d);
                }
            }
        }
        AppServer.json(ex, new JSONObject().put("video_id", videoId));
    }

    static void earnOnce(JSONObject client, JSONObject state, String key, int coins, String comment) throws JSONException {
        if (!state.has("coins")) {
            state.put("coins", new JSONObject());
        }
        if (!state.getJSONObject("coins").has(key)) {
            state.getJSONObject("coins").put(key, coins);
            CoinRoutes.add(client, "EARNED", coins, comment, "");
        }
    }

    /** Marks a day's activity enrolled or complete; an open day only. */
    public void activity(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        int dayNo = challengeId(p);
        if (!updateActivity(client, dayNo, p.get("status"), p.get("activity_data"))) {
            AppServer.json(ex, new JSONObject().put("challenge_id", 0).put("message", "Day not open"));
            return;
        }
        AppServer.json(ex, new JSONObject().put("challenge_id", dayNo));
    }

    /** Marks an open day's activity enrolled or complete (also for its page's form, see WebRoutes); false when not open. */
    static boolean updateActivity(JSONObject client, int dayNo, String status, String answers) throws JSONException {
        JSONObject state = client.optJSONObject("challenge");
        JSONArray days = challenge().getJSONArray("days");
        if (state == null || dayOf(days, dayNo) == null || !dayOpen(state, dayNo)
                || !("enrolled".equals(status) || "complete".equals(status))) {
            return false;
        }
        synchronized (client) {
            if (!"complete".equals(activityStatus(state, dayNo))) {
                state.getJSONObject("activities").put(String.valueOf(dayNo), status);
            }
            if (answers != null && !answers.isEmpty()) {
                state.getJSONObject("answers").put(String.valueOf(dayNo), new JSONArray(answers));
            }
            if ("complete".equals(status)) {
                earnOnce(client, state, "activity-" + dayNo, dayOf(days, dayNo).getInt("activity_coins"),
                        "Completed the activity of day " + dayNo);
            }
        }
        return true;
    }

    public void videoRating(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        String videoId = p.get("reference_id");
        if (videoId == null || videoId.isEmpty() || p.get("rating") == null) {
            AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
            return;
        }
        if (!client.has("videoRatings")) {
            client.put("videoRatings", new JSONObject());
        }
        JSONObject rating = new JSONObject();
        rating.put("rating", p.get("rating"));
        rating.put("comment", p.get("comment") == null ? "" : p.get("comment"));
        String options = p.get("feedback_option");
        rating.put("feedback_option", options != null && options.startsWith("[") ? new JSONArray(options) : new JSONArray());
        client.getJSONObject("videoRatings").put(videoId, rating);
        AppServer.json(ex, ProfileRoutes.status("success").put("message", "Thank you for your feedback"));
    }

    /** Keeps the challenge rating; a client who finished every day gets the certificate link. */
    public void challengeRating(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        double rating;
        try {
            rating = Double.parseDouble(p.get("rating"));
        } catch (RuntimeException e) {
            AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
            return;
        }
        if (!client.has("courseRatings")) {
            client.put("courseRatings", new JSONObject());
        }
        client.getJSONObject("courseRatings").put("7DC", rating);
        if (p.get("comment") != null) {
            client.put("challengeComment", p.get("comment"));
        }
        JSONObject data = challenge();
        JSONObject state = client.optJSONObject("challenge");
        JSONObject json = ProfileRoutes.status("success");
        if (state != null && allComplete(state, data.getJSONArray("days").length())) {
            json.put("certificate_url", server.url() + data.getString("certificate"));
        }
        AppServer.json(ex, json);
    }
}
