/*
 * Replacement app server: the profile paths (photo, BMI, goals, languages, reminders,
 * certificates, appointment permissions). Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

public class ProfileRoutes {
    public final AppServer server;

    private ProfileRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        ProfileRoutes routes = new ProfileRoutes(server);
        server.serve("/m/profilePhoto", routes::profilePhoto);
        server.serve("/clientprofilepics/", routes::profilePic);
        server.serve("/m/bmi", routes::bmi);
        server.serve("/m/goals", routes::goals);
        server.serve("/m/preferredLanguage", ex -> routes.saveValue(ex, "preferredLanguage", "preferredAppLanguage", "language"));
        server.serve("/m/subtitleLanguage", ex -> routes.saveValue(ex, "subtitleLanguage", "language"));
        server.serve("/m/reminders", routes::reminders);
        server.serve("/m/certificate", routes::certificate);
        server.serve("/m/appointmentDetails", routes::appointmentDetails);
    }

    static JSONObject status(String status) throws JSONException {
        return new JSONObject().put("status", status);
    }

    public void profilePhoto(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        byte[] bytes = AppServer.bytes(ex);
        if (bytes.length == 0) {
            AppServer.reply(ex, 400, "application/json", status("failure").toString());
            return;
        }
        server.files.put("profile/" + client.getString("CLIENT_ID"), bytes);
        AppServer.json(ex, status("success"));
    }

    public void profilePic(HttpExchange ex) throws IOException {
        String name = ex.getRequestURI().getPath().substring("/clientprofilepics/".length());
        byte[] bytes = server.files.get("profile/" + name.replace(".png", ""));
        if (bytes == null) {
            AppServer.reply(ex, 404, "text/plain", "no picture");
        } else {
            AppServer.reply(ex, 200, "image/png", bytes);
        }
    }

    /** Weight in kg, height as "feet.inches" ("5.7" is 5 ft 7 in). */
    public void bmi(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = AppServer.params(ex);
        double weight;
        double metres;
        try {
            weight = Double.parseDouble(p.get("weight"));
            String[] height = p.get("height").trim().split("\\.");
            int inches = Integer.parseInt(height[0]) * 12 + (height.length > 1 ? Integer.parseInt(height[1]) : 0);
            metres = inches * 0.0254;
        } catch (RuntimeException e) {
            AppServer.reply(ex, 400, "application/json", status("failure").put("message", "weight and height needed").toString());
            return;
        }
        if (weight <= 0 || metres <= 0) {
            AppServer.reply(ex, 400, "application/json", status("failure").put("message", "weight and height needed").toString());
            return;
        }
        double bmi = Math.round(weight / (metres * metres) * 10) / 10.0;
        String category = bmi < 18.5 ? "underweight" : bmi < 25 ? "normal" : bmi < 30 ? "overweight" : "obese";
        JSONObject json = new JSONObject();
        json.put("BMI", bmi);
        json.put("BMI_TEXT", "Your BMI is <b>" + bmi + "</b>, which is <b>" + category + "</b>.");
        json.put("IDEAL_WEIGHT", String.format(Locale.US, "%.0f - %.0f", 18.5 * metres * metres, 24.9 * metres * metres));
        JSONObject client = server.client(server.clientIdOf(ex));
        if (client != null) {
            client.put("bmi", bmi);
            client.put("weight", weight);
            client.put("height", p.get("height"));
        }
        AppServer.json(ex, json);
    }

    public void goals(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject json = new JSONObject();
        if ("GET".equals(ex.getRequestMethod())) {
            AppServer.json(ex, json.put("data", client.has("goals") ? client.getJSONArray("goals") : new JSONArray()));
            return;
        }
        String goals = AppServer.params(ex).get("goals");
        if (goals == null || goals.trim().isEmpty()) {
            json.put("message", "Select at least one goal");
        } else {
            JSONArray list = new JSONArray();
            for (String goal : goals.split(",")) {
                if (!goal.trim().isEmpty()) {
                    list.put(goal.trim());
                }
            }
            client.put("goals", list);
            json.put("message", "success");
        }
        AppServer.json(ex, json);
    }

    /** Keeps the first of the given request keys that is present under the record key. */
    public void saveValue(HttpExchange ex, String recordKey, String... keys) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        for (String key : keys) {
            if (p.containsKey(key)) {
                client.put(recordKey, p.get(key));
                AppServer.json(ex, status("success").put(recordKey, p.get(key)));
                return;
            }
        }
        AppServer.reply(ex, 400, "application/json", status("failure").toString());
    }

    /** GET lists the client's reminders; POST changes one and lists them all. */
    public void reminders(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        synchronized (client) {
            if (!client.has("reminders")) {
                client.put("reminders", new JSONObject(AppServer.data("coins.json")).getJSONArray("reminders"));
            }
            JSONArray reminders = client.getJSONArray("reminders");
            if ("POST".equals(ex.getRequestMethod())) {
                Map<String, String> p = AppServer.params(ex);
                JSONObject reminder = null;
                for (int i = 0; i < reminders.length(); i++) {
                    if (String.valueOf(reminders.getJSONObject(i).optInt("id")).equals(p.get("id"))) {
                        reminder = reminders.getJSONObject(i);
                    }
                }
                if (reminder == null) {
                    AppServer.reply(ex, 400, "application/json", status("failure").put("message", "unknown reminder").toString());
                    return;
                }
                for (String key : new String[]{"status", "unit", "time"}) {
                    if (p.containsKey(key)) {
                        reminder.put(key, p.get(key));
                    }
                }
                String frequency = p.get("frequency");
                if (frequency != null) {
                    reminder.put("frequency", frequency.trim().startsWith("[") ? new JSONArray(frequency) : frequency);
                }
            }
            AppServer.json(ex, reminders);
        }
    }

    public void certificate(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        String flag = AppServer.params(ex).get("flag");
        if (flag == null || flag.isEmpty()) {
            AppServer.reply(ex, 400, "application/json", status("failure").toString());
            return;
        }
        client.put(flag, true);
        AppServer.json(ex, status("success"));
    }

    /**
     * Booking is open to signed-up clients, not to guests; AVAILABLE with the client's upcoming
     * booked appointment (OtherRoutes' record "appointments") when there is one.
     */
    public void appointmentDetails(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject json = new JSONObject();
        boolean member = !client.optBoolean("guest");
        json.put("book_appointment_allowed", member);
        json.put("show_appointment_allowed", member);
        json.put("walkin_appointment_allowed", member);
        json.put("AVAILABLE", false);
        JSONArray appointments = client.optJSONArray("appointments");
        for (int i = 0; appointments != null && i < appointments.length(); i++) {
            JSONObject a = appointments.getJSONObject(i);
            if ("BOOKED".equals(a.optString("status")) && a.getLong("start") > System.currentTimeMillis()) {
                json.put("AVAILABLE", true);
                for (String key : new String[]{"APPOINTMENT_TIME", "APPOINTMENT_TYPE", "DIETICIAN_TYPE", "DURATION"}) {
                    json.put(key, a.get(key));
                }
            }
        }
        AppServer.json(ex, json);
    }
}
