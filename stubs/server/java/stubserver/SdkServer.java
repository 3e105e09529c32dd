/*
 * Replacement of the embedded SDK's servers (https://push.welmetix.com, and the chat-bot page on
 * https://livechat.welmetix.com) for tests and the start run (see README): an HTTPS server with the
 * build's self-signed certificate. It checks the brand id and key the SDK sends, keeps the
 * subscribers, click ids, stats, events, identified users, ratings and the pushes it sent, and
 * answers from that state and from stubs/server/resources/stubserver/sdk/brand.json (the brand, its
 * in-app messages per screen, geofences and chat bot). Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class SdkServer {
    public static final String HOST = "https://push.welmetix.com";

    public final HttpsServer https;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final JSONObject brand;
    // what the init call tells the SDK: push registration and events switched on for the brand
    public volatile boolean pushActive = true;
    public volatile boolean eventsActive = true;
    // device id -> its last subscribe call; user id -> {uid, device_id, attributes}; click id -> click
    private final Map<String, JSONObject> subscribers = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> users = new ConcurrentHashMap<>();
    private final Map<String, JSONObject> clicks = new ConcurrentHashMap<>();
    // each call as its parameters, JSON-valued ones parsed
    private final List<JSONObject> inits = new CopyOnWriteArrayList<>();
    private final List<JSONObject> stats = new CopyOnWriteArrayList<>();
    private final List<JSONObject> events = new CopyOnWriteArrayList<>();
    private final List<JSONObject> ratings = new CopyOnWriteArrayList<>();
    // {nid, device_id, subscriptionId, payload} of each push sent
    private final List<JSONObject> pushes = new CopyOnWriteArrayList<>();
    private final AtomicInteger nextNid = new AtomicInteger(101);
    private final AtomicInteger nextClick = new AtomicInteger(1);

    private SdkServer(HttpsServer https) throws JSONException {
        this.https = https;
        this.brand = new JSONObject(AppServer.data("sdk/brand.json"));
    }

    /** Starts on port 443 of the address the test hosts file gives both SDK hosts (127.0.0.3). */
    public static SdkServer start() throws Exception {
        return start(new InetSocketAddress(java.net.InetAddress.getByName("push.welmetix.com"), 443));
    }

    public static SdkServer start(InetSocketAddress address) throws Exception {
        HttpsServer https = HttpsServer.create(address, 0);
        https.setHttpsConfigurator(new HttpsConfigurator(ChatServer.sslContext(System.getProperty("stub.keystore"))));
        SdkServer server = new SdkServer(https);
        https.setExecutor(server.executor);
        server.api("/mobile/api/sdk_init", server::init);
        server.api("/mobile/api/android_subscribe", server::subscribe);
        server.api("/mobile/api/click_check", server::clickCheck);
        server.api("/mobile/api/stats", server::stat);
        server.api("/mobile/api/event", server::event);
        server.api("/mobile/api/user", server::user);
        server.api("/mobile/api/inapp", server::inApp);
        server.api("/mobile/api/geofence", p -> ok().put("geofences", server.brand.getJSONArray("geofences")));
        server.api("/mobile/api/notification_center", server::center);
        server.serve("/mobile/api/rating", server::rating);
        server.serve("/api/chatbot/template", server::template);
        server.serve("/media/", server::media);
        https.start();
        return server;
    }

    public void stop() {
        https.stop(0);
        executor.shutdownNow();
    }

    public Map<String, JSONObject> subscribers() {
        return subscribers;
    }

    public Map<String, JSONObject> users() {
        return users;
    }

    public Map<String, JSONObject> clicks() {
        return clicks;
    }

    public List<JSONObject> inits() {
        return inits;
    }

    public List<JSONObject> stats() {
        return stats;
    }

    public List<JSONObject> events() {
        return events;
    }

    public List<JSONObject> ratings() {
        return ratings;
    }

    public List<JSONObject> pushes() {
        return pushes;
    }

    /** A click on a campaign link: its new click id (nv_anal_id), for a deep link or install referrer. */
    public String newClick(String campaign) throws JSONException {
        String id = "nv" + nextClick.getAndIncrement();
        clicks.put(id, new JSONObject().put("nv_anal_id", id).put("campaign", campaign));
        return id;
    }

    /**
     * Sends a push to the subscriber of the FCM token: records it for the notification centre and
     * returns the FCM data payload (nv_source 1, a new numeric nid) as a RemoteMessage carries it.
     * fields give the rest (type, title, message, target, url, ...); a rating push without ratingApi
     * rates through this server.
     */
    public Map<String, String> sendPush(String subscriptionId, Map<String, String> fields) throws JSONException {
        JSONObject subscriber = subscriber(subscriptionId);
        if (subscriber == null || "1".equals(subscriber.optString("unsubscribe"))) {
            throw new IllegalArgumentException("no subscriber with token " + subscriptionId);
        }
        String nid = String.valueOf(nextNid.getAndIncrement());
        Map<String, String> data = new LinkedHashMap<>();
        data.put("type", "1");
        data.put("sid", "s" + nid);
        data.putAll(fields);
        data.put("nv_source", "1");
        data.put("nid", nid);
        if ("8".equals(data.get("type")) && !data.containsKey("ratingApi")) {
            data.put("ratingApi", HOST + "/mobile/api/rating");
        }
        pushes.add(new JSONObject().put("nid", nid).put("device_id", subscriber.optString("device_id"))
                .put("subscriptionId", subscriptionId).put("payload", new JSONObject(data)));
        return data;
    }

    public JSONObject subscriber(String subscriptionId) {
        for (JSONObject subscriber : subscribers.values()) {
            if (subscriber.optString("subscriptionId").equals(subscriptionId)) {
                return subscriber;
            }
        }
        return null;
    }

    private JSONObject init(Map<String, String> p) throws JSONException {
        inits.add(record(p));
        return ok().put("senderID", brand.getString("senderID"))
                .put("nvPushActive", pushActive ? "1" : "0")
                .put("isHitEventsApi", eventsActive)
                .put("cookie_expiry", brand.getJSONObject("cookie_expiry"))
                .put("chatbot", brand.getJSONObject("chatbot"))
                .put("geofence", brand.getJSONArray("geofences").length() > 0 ? 1 : 0);
    }

    /** A device's new or refreshed token replaces its last one. */
    private JSONObject subscribe(Map<String, String> p) throws JSONException {
        if (empty(p.get("subscriptionId")) || empty(p.get("device_id"))) {
            return fail("subscriptionId and device_id are required");
        }
        subscribers.put(p.get("device_id"), record(p));
        return ok();
    }

    /**
     * A known click id that no device has claimed yet becomes this device's; the answer is the
     * click id the device came from, "" when none.
     */
    private JSONObject clickCheck(Map<String, String> p) throws JSONException {
        String device = p.getOrDefault("device_id", "");
        JSONObject click = clicks.get(p.getOrDefault("install_nv_anal_id", ""));
        synchronized (clicks) {
            if (click != null && !device.isEmpty() && !click.has("device_id")) {
                click.put("device_id", device).put("nv_source", p.getOrDefault("nv_source", ""));
            }
        }
        String analId = "";
        for (JSONObject c : clicks.values()) {
            if (device.equals(c.optString("device_id"))) {
                analId = c.getString("nv_anal_id");
            }
        }
        return ok().put("nv_anal_id", analId);
    }

    private JSONObject stat(Map<String, String> p) throws JSONException {
        if (empty(p.get("type")) || empty(p.get("notificationID"))) {
            return fail("type and notificationID are required");
        }
        stats.add(record(p));
        return ok();
    }

    private JSONObject event(Map<String, String> p) throws JSONException {
        JSONObject event = record(p);
        if (empty(p.get("eventName"))) {
            return fail("eventName is required");
        }
        if (event.has("attributes") && !(event.get("attributes") instanceof JSONObject)) {
            return fail("attributes must be a JSON object");
        }
        events.add(event);
        return ok();
    }

    /** Identifies the user of the device; new attributes are merged into the ones kept. */
    private JSONObject user(Map<String, String> p) throws JSONException {
        String uid = p.get("uid");
        JSONObject call = record(p);
        if (empty(uid)) {
            return fail("uid is required");
        }
        if (call.has("attributes") && !(call.get("attributes") instanceof JSONObject)) {
            return fail("attributes must be a JSON object");
        }
        synchronized (users) {
            JSONObject user = users.get(uid);
            if (user == null) {
                user = new JSONObject().put("uid", uid).put("attributes", new JSONObject());
                users.put(uid, user);
            }
            user.put("device_id", p.getOrDefault("device_id", ""));
            JSONObject attributes = call.optJSONObject("attributes");
            for (Iterator<String> keys = attributes != null ? attributes.keys() : null; keys != null && keys.hasNext(); ) {
                String key = keys.next();
                user.getJSONObject("attributes").put(key, attributes.get(key));
            }
        }
        return ok();
    }

    /**
     * The screen's messages from brand.json that fit the user the request names: "audience"
     * identified or anonymous, and "attributes" that the identified user's kept attributes match.
     */
    private JSONObject inApp(Map<String, String> p) throws JSONException {
        if (empty(p.get("screen_name"))) {
            return fail("screen_name is required");
        }
        JSONObject user = users.get(p.getOrDefault("userID", ""));
        JSONArray all = brand.getJSONObject("inapp").optJSONArray(p.get("screen_name"));
        JSONArray notifications = new JSONArray();
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject message = all.getJSONObject(i);
            String audience = message.optString("audience");
            if (("identified".equals(audience) && user == null) || ("anonymous".equals(audience) && user != null)) {
                continue;
            }
            if (message.has("attributes") && !matches(message.getJSONObject("attributes"), user)) {
                continue;
            }
            notifications.put(message);
        }
        return ok().put("notifications", notifications);
    }

    private static boolean matches(JSONObject wanted, JSONObject user) throws JSONException {
        JSONObject attributes = user != null ? user.getJSONObject("attributes") : new JSONObject();
        for (Iterator<String> keys = wanted.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!String.valueOf(wanted.get(key)).equals(String.valueOf(attributes.opt(key)))) {
                return false;
            }
        }
        return true;
    }

    /** The pushes sent to the token's device, newest first, as centre entries. */
    private JSONObject center(Map<String, String> p) throws JSONException {
        JSONObject subscriber = subscriber(p.getOrDefault("subscriptionId", ""));
        if (subscriber == null) {
            return fail("unknown subscriptionId");
        }
        JSONArray notifications = new JSONArray();
        for (int i = pushes.size() - 1; i >= 0; i--) {
            if (!pushes.get(i).getString("device_id").equals(subscriber.optString("device_id"))) {
                continue;
            }
            JSONObject push = pushes.get(i).getJSONObject("payload");
            JSONArray slider = new JSONArray();
            JSONArray images = new JSONArray(push.optString("crousel", "[]"));
            for (int s = 0; s < images.length(); s++) {
                slider.put(slide(images.getJSONObject(s).optString("d"), push));
            }
            if (slider.length() == 0 && !push.optString("bigUrl").isEmpty()) {
                slider.put(slide(push.getString("bigUrl"), push));
            }
            notifications.put(new JSONObject().put("nid", push.getString("nid"))
                    .put("type", push.getString("type"))
                    .put("title", push.optString("title"))
                    .put("message", push.optString("message"))
                    .put("actionExtra", push.optString("actionExtra"))
                    .put("actionParams", push.optString("actionParams", "[]"))
                    .put("gif", new JSONArray(push.optString("gif", "[]")))
                    .put("slider", slider));
        }
        return ok().put("notifications", notifications);
    }

    private static JSONObject slide(String image, JSONObject push) throws JSONException {
        return new JSONObject().put("image", image).put("target", push.optString("target"))
                .put("targetValue", push.optString("url"));
    }

    /** A rating push's stars: kept when the nid is a push this server sent and rating is 1-5. */
    private void rating(HttpExchange ex) throws Exception {
        Map<String, String> p = AppServer.params(ex);
        String nid = p.getOrDefault("nid", "");
        boolean sent = false;
        for (JSONObject push : pushes) {
            sent |= push.getString("nid").equals(nid);
        }
        JSONObject answer;
        if (!sent || !p.getOrDefault("rating", "").matches("[1-5]")) {
            answer = fail("unknown nid or rating");
        } else {
            ratings.add(record(p));
            answer = ok();
        }
        AppServer.json(ex, answer);
    }

    /** The chat page of one of the brand's bot stories: its messages, and its options as links. */
    private void template(HttpExchange ex) throws Exception {
        Map<String, String> p = AppServer.params(ex);
        JSONObject story = brand.getJSONObject("chatbot").getJSONObject("stories").optJSONObject(p.getOrDefault("storyID", ""));
        if (!brand.optString("bid").equals(p.get("brandID")) || story == null) {
            AppServer.reply(ex, 404, "text/html", "<html><body><p>No such chat bot.</p></body></html>");
            return;
        }
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>")
                .append(story.getJSONObject("settings").getJSONObject("chat_window").getString("bot_name"))
                .append("</title></head><body>");
        JSONArray messages = story.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            html.append("<p>").append(messages.getString(i)).append("</p>");
        }
        JSONArray options = story.getJSONArray("options");
        for (int i = 0; i < options.length(); i++) {
            JSONObject option = options.getJSONObject(i);
            html.append("<p><a href=\"").append(option.getString("link")).append("\">")
                    .append(option.getString("text")).append("</a></p>");
        }
        AppServer.reply(ex, 200, "text/html; charset=utf-8", html.append("</body></html>").toString());
    }

    /** The images that pushes and the chat bot's header name by URL, from sdk/media/. */
    private void media(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/media/".length());
        try (InputStream in = name.matches("[\\w.-]+") ? SdkServer.class.getResourceAsStream("/stubserver/sdk/media/" + name) : null) {
            if (in == null) {
                AppServer.reply(ex, 404, "text/plain", "no image " + name);
            } else {
                AppServer.reply(ex, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", in.readAllBytes());
            }
        }
    }

    /** A call of the SDK's API: answered with its JSON, or refused when the brand id or key is wrong. */
    private interface Call {
        JSONObject answer(Map<String, String> params) throws Exception;
    }

    private void api(String path, Call call) {
        serve(path, ex -> {
            Map<String, String> p = AppServer.params(ex);
            boolean brandOk = brand.optString("bid").equals(p.get("bid")) && brand.optString("bid_e").equals(p.get("bid_e"));
            AppServer.json(ex, brandOk ? call.answer(p) : fail("unknown brand"));
        });
    }

    private void serve(String path, AppServer.Route r) {
        https.createContext(path, ex -> {
            try {
                r.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                AppServer.reply(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    private static JSONObject ok() throws JSONException {
        return new JSONObject().put("Authentication", "success");
    }

    private static JSONObject fail(String message) throws JSONException {
        return new JSONObject().put("Authentication", "fail").put("message", message);
    }

    private static boolean empty(String s) {
        return s == null || s.isEmpty();
    }

    /** The parameters of a call, the JSON-valued ones (attributes, device_info, cookieData...) parsed. */
    private static JSONObject record(Map<String, String> p) throws JSONException {
        JSONObject record = new JSONObject();
        for (Map.Entry<String, String> e : p.entrySet()) {
            Object value = e.getValue();
            if (e.getValue().startsWith("{") || e.getValue().startsWith("[")) {
                try {
                    value = new JSONTokener(e.getValue()).nextValue();
                } catch (JSONException notJson) {
                    value = e.getValue();
                }
            }
            record.put(e.getKey(), value);
        }
        return record;
    }
}
