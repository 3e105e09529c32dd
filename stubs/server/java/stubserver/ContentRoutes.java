/*
 * Replacement app server: the content paths (home page, banners, courses and enrolment, tips,
 * food suggestions, little voice, diet alerts, bootcamp, content lock, certificates). Answers from
 * home.json, courses.json and tips.json and the client's record. Part of the stub server described
 * in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class ContentRoutes {
    public final AppServer server;

    private ContentRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        ContentRoutes routes = new ContentRoutes(server);
        server.serve("/m/tips", ex -> AppServer.json(ex, tips().getJSONArray("tips")));
        server.serve("/m/searchSuggestion", routes::searchSuggestion);
        server.serve("/m/pendingVideos", routes::pendingVideos);
        server.serve("/m/littleVoice", routes::littleVoice);
        server.serve("/m/dietAlert", routes::dietAlert);
        server.serve("/m/nutriImages", routes::nutriImages);
        server.serve("/m/courses", routes::courses);
        server.serve("/m/courses/enroll/", routes::enroll);
        server.serve("/m/enrollTrial", routes::enrollTrial);
        server.serve("/m/homePage", routes::homePage);
        server.serve("/m/mainBanners", routes::mainBanners);
        server.serve("/m/contentLock", routes::contentLock);
        server.serve("/m/bootcamp", routes::bootcamp);
        server.serve("/m/bootcampOneTime", routes::bootcamp);
        server.serve("/m/diabetesOneTime", routes::diabetesOneTime);
        server.serve("/m/drc", routes::drc);
        server.serve("/m/videoConsultation", routes::videoConsultation);
        server.serve("/m/bootcampNudge", routes::bootcampNudge);
    }

    static JSONObject tips() throws JSONException {
        return new JSONObject(AppServer.data("tips.json"));
    }

    static JSONObject home() throws JSONException {
        return new JSONObject(AppServer.data("home.json"));
    }

    static JSONArray courseList() throws JSONException {
        return new JSONArray(AppServer.data("courses.json"));
    }

    /** Makes the picture and video links of the object whole URLs of this server. */
    static JSONObject absolute(AppServer server, JSONObject object, String... keys) throws JSONException {
        for (String key : keys) {
            if (object.optString(key).startsWith("/")) {
                object.put(key, server.url() + object.getString(key));
            }
        }
        return object;
    }

    static boolean purchased(JSONObject client, String item) {
        JSONArray purchases = client.optJSONArray("purchases");
        for (int i = 0; purchases != null && i < purchases.length(); i++) {
            if (item.equals(purchases.optString(i))) {
                return true;
            }
        }
        return false;
    }

    /** The challenge counts as joined once it is started or its bootcamp is bought. */
    static boolean enrolled(JSONObject client, JSONObject course) {
        if ("7DC".equals(course.optString("course_name"))) {
            return client.optJSONObject("challenge") != null || purchased(client, "BOOTCAMP");
        }
        JSONObject courses = client.optJSONObject("courses");
        return courses != null && courses.has(course.optString("courseId"));
    }

    /** The course's bootcamp status for a client who bought the bootcamp and has not started the challenge, else "". */
    static String bootcampStatus(JSONObject client, JSONObject course) {
        return purchased(client, "BOOTCAMP") && !client.has("challenge") ? course.optString("bootcamp_status") : "";
    }

    /** Average of the ratings that clients gave the course, 0 when none. */
    static double avgRating(AppServer server, String courseName) {
        double sum = 0;
        int count = 0;
        for (JSONObject client : server.clients.values()) {
            JSONObject ratings = client.optJSONObject("courseRatings");
            if (ratings != null && ratings.has(courseName)) {
                sum += ratings.optDouble(courseName);
                count++;
            }
        }
        return count == 0 ? 0 : Math.round(sum / count * 10) / 10.0;
    }

    public void searchSuggestion(HttpExchange ex) throws IOException, JSONException {
        String word = AppServer.params(ex).get("searchedWord");
        JSONArray foods = tips().getJSONArray("foods");
        JSONArray matches = new JSONArray();
        for (int i = 0; word != null && !word.trim().isEmpty() && i < foods.length() && matches.length() < 10; i++) {
            if (foods.getString(i).toLowerCase().contains(word.trim().toLowerCase())
                    || distance(foods.getString(i).toLowerCase(), word.trim().toLowerCase()) <= 2) {
                matches.put(foods.getString(i));
            }
        }
        AppServer.json(ex, matches);
    }

    /** Edit distance of two words, so that a misspelt search still finds the food. */
    static int distance(String a, String b) {
        int[] row = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) {
            row[j] = j;
        }
        for (int i = 1; i <= a.length(); i++) {
            int diagonal = row[0];
            row[0] = i;
            for (int j = 1; j <= b.length(); j++) {
                int above = row[j];
                row[j] = Math.min(Math.min(row[j] + 1, row[j - 1] + 1), diagonal + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
                diagonal = above;
            }
        }
        return row[b.length()];
    }

    /** The videos the client started and has not watched to the end. */
    public void pendingVideos(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject progress = client.optJSONObject("videoProgress");
        JSONArray videos = home().getJSONArray("pending_videos");
        JSONArray pending = new JSONArray();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            double watched = progress == null ? 0 : progress.optDouble(String.valueOf(video.getInt("videoId")), 0);
            double percent = Math.min(100, watched * 100 / video.getDouble("duration"));
            if (percent > 0 && percent < 95) {
                video.put("watchedPercentage", Math.round(percent));
                video.put("smallThumbnailUrl", server.url() + video.getString("smallThumbnailUrl"));
                pending.put(video);
            }
        }
        AppServer.json(ex, pending);
    }

    /** GET gives the first question the client has not answered ({} when none); POST keeps an answer. */
    public void littleVoice(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject answers = client.optJSONObject("littleVoice");
        if (answers == null) {
            answers = new JSONObject();
            client.put("littleVoice", answers);
        }
        JSONArray questions = tips().getJSONArray("little_voice");
        if ("POST".equals(ex.getRequestMethod())) {
            java.util.Map<String, String> p = AppServer.params(ex);
            String id = p.get("question_id");
            for (int i = 0; i < questions.length(); i++) {
                if (String.valueOf(questions.getJSONObject(i).getInt("question_id")).equals(id)) {
                    answers.put(id, p.get("answer"));
                    AppServer.json(ex, ProfileRoutes.status("success"));
                    return;
                }
            }
            AppServer.reply(ex, 400, "application/json", ProfileRoutes.status("failure").toString());
            return;
        }
        for (int i = 0; i < questions.length(); i++) {
            if (!answers.has(String.valueOf(questions.getJSONObject(i).getInt("question_id")))) {
                AppServer.json(ex, questions.getJSONObject(i));
                return;
            }
        }
        AppServer.json(ex, new JSONObject());
    }

    /** The alert of the client's day since sign-up, {} after the last one. */
    public void dietAlert(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONArray alerts = home().getJSONArray("diet_alerts");
        long day = (System.currentTimeMillis() - client.optLong("createdAt", System.currentTimeMillis())) / SyncRoutes.DAY;
        AppServer.json(ex, day < alerts.length() ? alerts.getJSONObject((int) day) : new JSONObject());
    }

    public void nutriImages(HttpExchange ex) throws IOException, JSONException {
        JSONArray names = tips().getJSONArray("nutri_images");
        JSONArray images = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            images.put(new JSONObject().put("url", server.url() + "/m/image/" + names.getString(i) + ".png"));
        }
        AppServer.json(ex, images);
    }

    public void courses(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONArray courses = courseList();
        JSONObject ratings = client.optJSONObject("courseRatings");
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            course.put("is_enrolled", enrolled(client, course));
            course.put("bootcamp_status", bootcampStatus(client, course));
            course.put("feedback_given", ratings != null && ratings.has(course.getString("course_name")));
            course.put("avg_rating", avgRating(server, course.getString("course_name")));
            course.put("banner_link", course.getString("banner_link").replace("{cid}", client.getString("CLIENT_ID")));
            course.remove("banner");
            absolute(server, course, "banner_url", "banner_url_hi", "video_thumbnail_url", "video_url", "image_url");
        }
        AppServer.json(ex, new JSONObject().put("data", courses));
    }

    /** Enrols the client in the course of the path; a paid course needs its purchase. */
    public void enroll(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String courseId = ex.getRequestURI().getPath().substring("/m/courses/enroll/".length());
        JSONArray courses = courseList();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (course.getString("courseId").equals(courseId)) {
                if ("paid".equals(course.optString("tag")) && !purchased(client, course.getString("course_name"))) {
                    AppServer.json(ex, ProfileRoutes.status("failure").put("message", "Buy the course to enrol"));
                    return;
                }
                if (client.optJSONObject("courses") == null) {
                    client.put("courses", new JSONObject());
                }
                client.getJSONObject("courses").put(courseId, System.currentTimeMillis());
                AppServer.json(ex, ProfileRoutes.status("success"));
                return;
            }
        }
        AppServer.reply(ex, 404, "application/json", ProfileRoutes.status("failure").put("message", "No such course").toString());
    }

    public void enrollTrial(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        if (client.optBoolean("guest")) {
            AppServer.json(ex, ProfileRoutes.status("failure").put("message", "Sign up to enrol"));
            return;
        }
        client.put("trialEnrolled", System.currentTimeMillis());
        AppServer.json(ex, ProfileRoutes.status("success"));
    }

    public void homePage(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject page = home().getJSONObject("home_page");
        // The app opens these three as they come; the other pages it joins to the server address
        page.put("consultation_url", page.getString("consultation_url") + "/" + client.getString("CLIENT_ID"));
        absolute(server, page, "consultation_url", "package_url", "store_url");
        page.put("available_coins", CoinRoutes.balance(client));
        page.put("bmi", client.has("bmi") ? String.valueOf(client.optDouble("bmi")) : "");
        AppServer.json(ex, new JSONObject().put("data", page));
    }

    public void mainBanners(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONArray courses = courseList();
        JSONArray banners = new JSONArray();
        for (int i = 0; i < courses.length(); i++) {
            JSONObject course = courses.getJSONObject(i);
            if (course.optBoolean("banner")) {
                JSONObject banner = new JSONObject();
                banner.put("is_enrolled", enrolled(client, course));
                for (String key : new String[]{"course_name", "callback_url", "bootcamp_status", "bootcamp_url",
                        "banner_url", "banner_url_hi", "banner_link", "tag"}) {
                    banner.put(key, course.optString(key));
                }
                banner.put("bootcamp_status", bootcampStatus(client, course));
                banners.put(absolute(server, banner, "banner_url", "banner_url_hi", "banner_link"));
            }
        }
        AppServer.json(ex, new JSONObject().put("data", banners));
    }

    /** Unlocked once the client has bought anything. */
    public void contentLock(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject lock = home().getJSONObject("content_lock");
        JSONArray purchases = client.optJSONArray("purchases");
        absolute(server, lock, "icon_url", "action");
        lock.put("status", purchases != null && purchases.length() > 0 ? "unlock" : "lock");
        AppServer.json(ex, lock);
    }

    /** The bootcamp lines; /m/bootcampOneTime gives them only once the bootcamp is bought. */
    public void bootcamp(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        boolean oneTime = ex.getRequestURI().getPath().startsWith("/m/bootcampOneTime");
        JSONArray lines = oneTime && !purchased(client, "BOOTCAMP") ? new JSONArray() : home().getJSONArray("bootcamp");
        AppServer.json(ex, new JSONObject().put("bootcamp", lines));
    }

    /** The client's video call page once a consultation is booked (its web form saved), else failure. */
    public void videoConsultation(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject forms = client.optJSONObject(WebRoutes.FORMS);
        if (forms == null || !forms.has("consultation")) {
            AppServer.json(ex, ProfileRoutes.status("failure").put("message", "No consultation booked"));
            return;
        }
        AppServer.json(ex, ProfileRoutes.status("success").put("url", server.url() + "/m/page/videoConsultation/" + client.getString("CLIENT_ID")));
    }

    /** The bootcamp upgrade popup (a path the app joins to the server address) while the bootcamp is not bought. */
    public void bootcampNudge(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject nudge = new JSONObject().put("show_popup", !purchased(client, "BOOTCAMP"));
        AppServer.json(ex, nudge.put("popup_url", "/m/page/popup/" + client.getString("CLIENT_ID")));
    }

    /** Enrols a client that bought the diabetes course. */
    public void diabetesOneTime(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        if (!purchased(client, "DRC")) {
            AppServer.json(ex, ProfileRoutes.status("failure").put("message", "No purchase found"));
            return;
        }
        if (client.optJSONObject("courses") == null) {
            client.put("courses", new JSONObject());
        }
        if (!client.getJSONObject("courses").has("5")) {
            client.getJSONObject("courses").put("5", System.currentTimeMillis());
        }
        AppServer.json(ex, ProfileRoutes.status("success"));
    }

    /** The diabetes course day: one day a calendar day from enrolment. */
    public void drc(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject course = null;
        JSONArray courses = courseList();
        for (int i = 0; i < courses.length(); i++) {
            if ("DRC".equals(courses.getJSONObject(i).optString("course_name"))) {
                course = courses.getJSONObject(i);
            }
        }
        int total = course.getInt("total_days");
        JSONObject enrolledCourses = client.optJSONObject("courses");
        int day = 0;
        if (enrolledCourses != null && enrolledCourses.has("5")) {
            day = (int) Math.min(total, (System.currentTimeMillis() - enrolledCourses.getLong("5")) / SyncRoutes.DAY + 1);
        }
        JSONObject drc = new JSONObject();
        drc.put("course_name", "DRC");
        drc.put("day", day);
        drc.put("total_days", total);
        drc.put("title", course.getString("title"));
        drc.put("image_url", server.url() + course.getString("image_url"));
        drc.put("call_url", "/m/page/drc/day/" + Math.max(day, 1));
        JSONArray days = new JSONArray();
        for (int d = 1; d <= day; d++) {
            days.put(new JSONObject().put("day", d).put("is_completed", d < day).put("call_url", "/m/page/drc/day/" + d));
        }
        drc.put("daywise_details", days);
        AppServer.json(ex, new JSONObject().put("data", drc));
    }
}
