/*
 * Replacement app server: the calls the app makes outside MainDao and the sync (client data and
 * session, wizard answers, chat history, dietician schedules and appointment booking, device and
 * push registration, terms, reminder tracking). Dieticians and their working hours come from
 * other/dieticians.json. Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class OtherRoutes {
    // Schedules are cut in slots of this many minutes for this many days from today.
    static final int SLOT_MINUTES = 15;
    static final int SCHEDULE_DAYS = 7;
    static final int TRIAL_DAYS = 7;

    // Wizard answers: the name the app saves under (/saveWizard) and the one /getWizard answers with.
    static final String[][] WIZARD_NAMES = {{"medicalMainCondition", "medicalCondition"}, {"workout", "primaryWorkout"},
            {"MARRIED", "married"}, {"weightTarget", "weightGoal"}, {"biggestChallenges", "challenges"},
            {"pastTried", "methodsToWl"}, {"languageSelected", "preferredLanguage"}};
    static final String[] WIZARD_LISTS = {"weightGainCause", "challenges", "methodsToWl"};

    public final AppServer server;

    private OtherRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        OtherRoutes routes = new OtherRoutes(server);
        server.serve("/m/getClientData/", routes::clientData);
        server.serve("/saveWizard", routes::saveWizard);
        server.serve("/getWizard", routes::getWizard);
        server.serve("/m/getmychat/", routes::chatHistory);
        server.serve("/m/getappointmentdata/", routes::appointmentData);
        server.serve("/m/bookappointment", routes::bookAppointment);
        server.serve("/m/cancelappointment", routes::cancelAppointment);
        server.serve("/m/registerDevice", routes::registerDevice);
        server.serve("/m/fcmDelivered", ex -> routes.track(ex, "fcmDelivered", "message_id"));
        server.serve("/m/reminderTracker", ex -> routes.track(ex, "reminderTracker", "alarm_type"));
        server.serve("/m/acceptTerms", routes::acceptTerms);
    }

    static JSONObject status(String status, String message) throws JSONException {
        return new JSONObject().put("status", status).put("message", message);
    }

    static String[] segments(HttpExchange ex, String prefix) {
        String rest = ex.getRequestURI().getPath().substring(prefix.length());
        return rest.isEmpty() ? new String[0] : rest.split("/");
    }

    /** The session's client when it is the one named in the request, else null after answering 401 or 403. */
    JSONObject sameClient(HttpExchange ex, String clientId) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client != null && clientId != null && !clientId.isEmpty() && !clientId.equals(client.getString("CLIENT_ID"))) {
            AppServer.reply(ex, 403, "application/json", status("failure", "Not your client id").toString());
            return null;
        }
        return client;
    }

    /** sameClient of the body's client_id, or null when body is null (jsonBody answered). */
    JSONObject bodyClient(HttpExchange ex, JSONObject body) throws IOException, JSONException {
        return body == null ? null : sameClient(ex, body.optString("client_id"));
    }

    /** The JSON object of the request body, or null after answering 400. */
    static JSONObject jsonBody(HttpExchange ex) throws IOException, JSONException {
        try {
            return new JSONObject(AppServer.body(ex));
        } catch (JSONException e) {
            AppServer.reply(ex, 400, "application/json", status("failure", "JSON body needed").toString());
            return null;
        }
    }

    static String day(Date date) {
        return new SimpleDateFormat("dd-MM-yyyy", Locale.ENGLISH).format(date);
    }

    // ---------------------------------------------------------------------------------------------
    // Client data and wizard

    public void clientData(HttpExchange ex) throws IOException, JSONException {
        String[] path = segments(ex, "/m/getClientData/");
        JSONObject client = sameClient(ex, path.length > 0 ? path[0] : "");
        if (client == null) {
            return;
        }
        String clientId = client.getString("CLIENT_ID");
        JSONObject wizard = client.optJSONObject("wizard");
        if (wizard == null) {
            wizard = new JSONObject();
        }
        SimpleDateFormat format = new SimpleDateFormat("dd-MM-yy", Locale.ENGLISH);
        Date start = new Date(client.optLong("createdAt", System.currentTimeMillis()));
        Date end = new Date(start.getTime() + TRIAL_DAYS * SyncRoutes.DAY);
        String status = client.optString("client_status",
                client.optBoolean("guest") ? "guest" : client.optBoolean("TRIAL", true) ? "trial" : "active");
        JSONObject json = new JSONObject();
        json.put("name", client.optString("NAME"));
        json.put("email", client.optString("EMAIL"));
        json.put("client_id", clientId);
        json.put("appuser_id", client.optString("APPUSER_ID"));
        json.put("session_id", server.token(8));
        json.put("session_type", client.optString("source", "mobile"));
        json.put("pic_url", server.files.containsKey("profile/" + clientId) ? server.url() + "/clientprofilepics/" + clientId + ".png" : "");
        json.put("phone", client.optString("PHONE"));
        json.put("client_status", status);
        json.put("wizard_completed", wizard.optInt("isWizardComplete", 0));
        json.put("wizard_created", client.optString("wizardCreated", ""));
        json.put("healthDollorBudget", SyncRoutes.budget(client));
        json.put("membershipPackage", client.optString("membershipPackage", ""));
        json.put("medicalMainCondition", wizard.optString("medicalMainCondition", ""));
        json.put("program_start_date", client.optString("program_start_date", format.format(start)));
        json.put("program_end_date", client.optString("program_end_date", format.format(end)));
        json.put("starting_weight", number(wizard.optString("weight", client.optString("weight"))));
        json.put("target_weight", number(wizard.optString("weightTarget")));
        json.put("sample_kit_requested", client.optBoolean("sample_kit_requested"));
        json.put("diet_scoring_done", client.optBoolean("diet_scoring_done"));
        // The wizard's answers the app's screens read, when given (a null put leaves the key out)
        json.put("gender", wizard.opt("gender"));
        json.put("weight", wizard.opt("weight"));
        json.put("weightTarget", wizard.opt("weightTarget"));
        // A paid client confirms the program start date, then accepts the terms, on the dashboard
        json.put("program_start_time", client.optLong("syncActivationDate", start.getTime()));
        json.put("activation_confirmed", client.has("syncActivationDate"));
        json.put("terms_accepted", client.optBoolean("termsAccepted"));
        server.startSession(ex, clientId);
        AppServer.json(ex, json);
    }

    static double number(String text) {
        try {
            return Double.parseDouble(text.trim());
        } catch (RuntimeException e) {
            return 0;
        }
    }

    public void saveWizard(HttpExchange ex) throws IOException, JSONException {
        if (!"POST".equals(ex.getRequestMethod())) {
            AppServer.reply(ex, 405, "application/json", status("failure", "POST only").toString());
            return;
        }
        JSONObject body = jsonBody(ex);
        JSONObject client = bodyClient(ex, body);
        if (client == null) {
            return;
        }
        synchronized (client) {
            JSONObject wizard = client.optJSONObject("wizard");
            if (wizard == null) {
                wizard = new JSONObject();
                client.put("wizard", wizard);
                client.put("wizardCreated", day(new Date()));
            }
            for (Iterator<String> keys = body.keys(); keys.hasNext(); ) {
                String key = keys.next();
                if (!key.equals("client_id")) {
                    wizard.put(key, body.get(key));
                }
            }
            String name = (wizard.optString("firstName") + " " + wizard.optString("lastName")).trim();
            if (!name.isEmpty()) {
                client.put("NAME", name);
            }
        }
        AppServer.json(ex, status("success", "Wizard saved"));
    }

    /** The saved answers under the names WizardActivity reads; before any, what sign-up gave. */
    public void getWizard(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject json = new JSONObject();
        JSONObject wizard = client.optJSONObject("wizard");
        if (wizard == null) {
            String[] name = client.optString("NAME").trim().split(" ", 2);
            json.put("isWizardComplete", 0);
            json.put("firstName", name[0]);
            json.put("lastName", name.length > 1 ? name[1] : "");
            json.put("mobile", client.optString("PHONE"));
            json.put("email", client.optString("EMAIL"));
            json.put("isCallMe", client.optBoolean("isCallMe"));
            AppServer.json(ex, json);
            return;
        }
        for (Iterator<String> keys = wizard.keys(); keys.hasNext(); ) {
            String key = keys.next();
            json.put(key, wizard.get(key));
        }
        for (String[] names : WIZARD_NAMES) {
            if (json.has(names[0])) {
                json.put(names[1], json.remove(names[0]));
            }
        }
        String minutes = String.valueOf(json.remove("workoutMin"));
        String perWeek = String.valueOf(json.remove("workoutWeek"));
        if (!"null".equals(minutes) && !minutes.isEmpty()) {
            json.put("primaryWorkoutDetail", minutes + " min" + ("null".equals(perWeek) || perWeek.isEmpty() ? "" : ", " + perWeek + " days"));
        }
        for (String key : WIZARD_LISTS) {
            Object value = json.opt(key);
            if (value != null && !(value instanceof JSONArray)) {
                String text = value.toString().trim();
                JSONArray list = new JSONArray();
                if (text.startsWith("[")) {
                    text = text.substring(1, text.length() - 1);
                }
                for (String item : text.split(",")) {
                    if (!item.trim().isEmpty()) {
                        list.put(item.trim().replaceAll("^\"|\"$", ""));
                    }
                }
                json.put(key, list);
            }
        }
        if (json.has("targetDuration")) {
            json.put("targetDuration", (int) number(json.optString("targetDuration")));
        }
        // the sleep answer as saved ("3@8 - 9 hr", or "8 - 9 hr" once restored) in the codes WizardActivity restores
        if (json.has("avgSleep")) {
            String saved = json.getString("avgSleep").replaceAll("^\\d+@", "").trim();
            int sleep = java.util.Arrays.asList("< 5 hr", "6 - 7 hr", "8 - 9 hr", "> 9 hr").indexOf(saved);
            json.put("avgSleep", sleep < 0 ? "" : new String[] {"LESS_THAN_5", "SIX", "EIGHT", "GREATER_THAN_9"}[sleep]);
        }
        AppServer.json(ex, json);
    }

    // ---------------------------------------------------------------------------------------------
    // Chat history (messages are kept by ChatServer under "chatMessages")

    /** /m/getmychat/{offset}/{clientId}/{count}: count messages, oldest first, skipping the newest offset. */
    public void chatHistory(HttpExchange ex) throws IOException, JSONException {
        String[] path = segments(ex, "/m/getmychat/");
        if (path.length != 3) {
            AppServer.reply(ex, 404, "application/json", status("failure", "Use /m/getmychat/{offset}/{clientId}/{count}").toString());
            return;
        }
        JSONObject client = sameClient(ex, path[1]);
        if (client == null) {
            return;
        }
        int offset;
        int count;
        try {
            offset = Math.max(Integer.parseInt(path[0]), 0);
            count = Math.max(Integer.parseInt(path[2]), 0);
        } catch (NumberFormatException e) {
            AppServer.reply(ex, 400, "application/json", status("failure", "offset and count must be numbers").toString());
            return;
        }
        JSONArray reply = new JSONArray();
        synchronized (client) {
            JSONArray messages = client.optJSONArray(ChatServer.MESSAGES);
            int end = messages == null ? 0 : Math.max(messages.length() - offset, 0);
            for (int i = Math.max(end - count, 0); i < end; i++) {
                reply.put(messages.getJSONObject(i));
            }
        }
        AppServer.json(ex, reply);
    }

    // ---------------------------------------------------------------------------------------------
    // Dieticians, schedules and appointments

    static JSONArray dieticians() throws JSONException {
        return new JSONArray(AppServer.data("other/dieticians.json"));
    }

    static JSONObject dietician(String id) throws JSONException {
        JSONArray list = dieticians();
        for (int i = 0; i < list.length(); i++) {
            if (list.getJSONObject(i).getString("id").equals(id)) {
                return list.getJSONObject(i);
            }
        }
        return null;
    }

    /** The slot starts of the dietician's working hours in the coming days. */
    static List<Date> slots(JSONObject dietician) throws JSONException {
        List<Date> slots = new ArrayList<>();
        JSONArray days = dietician.getJSONArray("days");
        String[] from = dietician.getString("from").split(":");
        String[] to = dietician.getString("to").split(":");
        SimpleDateFormat weekDay = new SimpleDateFormat("EEE", Locale.ENGLISH);
        for (int d = 0; d < SCHEDULE_DAYS; d++) {
            Calendar c = Calendar.getInstance();
            c.add(Calendar.DATE, d);
            boolean works = false;
            for (int i = 0; i < days.length(); i++) {
                works |= days.getString(i).equalsIgnoreCase(weekDay.format(c.getTime()));
            }
            if (!works) {
                continue;
            }
            c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(from[0]));
            c.set(Calendar.MINUTE, Integer.parseInt(from[1]));
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Calendar stop = (Calendar) c.clone();
            stop.set(Calendar.HOUR_OF_DAY, Integer.parseInt(to[0]));
            stop.set(Calendar.MINUTE, Integer.parseInt(to[1]));
            while (c.before(stop)) {
                slots.add(c.getTime());
                c.add(Calendar.MINUTE, SLOT_MINUTES);
            }
        }
        return slots;
    }

    /** The booked appointment of any client with the dietician that covers the slot, or null. */
    JSONObject bookingAt(String dieticianId, Date slot) throws JSONException {
        for (JSONObject client : server.clients.values()) {
            JSONArray appointments = client.optJSONArray("appointments");
            for (int i = 0; appointments != null && i < appointments.length(); i++) {
                JSONObject a = appointments.getJSONObject(i);
                long start = a.getLong("start");
                if ("BOOKED".equals(a.optString("status")) && dieticianId.equals(a.optString("DIETICIAN_ID"))
                        && slot.getTime() >= start && slot.getTime() < start + a.getInt("DURATION") * 60000L) {
                    return a;
                }
            }
        }
        return null;
    }

    public void appointmentData(HttpExchange ex) throws IOException, JSONException {
        if (server.requireClient(ex) == null) {
            return;
        }
        String[] path = segments(ex, "/m/getappointmentdata/");
        JSONObject dietician = path.length == 1 ? dietician(path[0]) : null;
        if (dietician == null) {
            AppServer.reply(ex, 404, "application/json", status("failure", "Unknown dietician").toString());
            return;
        }
        SimpleDateFormat time = new SimpleDateFormat("hh:mm a", Locale.ENGLISH);
        JSONArray reply = new JSONArray();
        for (Date slot : slots(dietician)) {
            JSONObject json = new JSONObject();
            json.put("DATE", day(slot));
            json.put("FROM_TIME", time.format(slot));
            json.put("TO_TIME", time.format(new Date(slot.getTime() + SLOT_MINUTES * 60000L)));
            json.put("IS_BOOKED", bookingAt(dietician.getString("id"), slot) != null);
            reply.put(json);
        }
        AppServer.json(ex, reply);
    }

    /**
     * Books DURATION minutes from APPOINTMENT_TIME ("dd-MM-yyyy hh:mm a") with DIETICIAN_ID when
     * every slot in it is free. A client keeps one upcoming appointment: a new booking replaces it.
     */
    public void bookAppointment(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        String dieticianId = p.get("DIETICIAN_ID") == null ? "" : p.get("DIETICIAN_ID");
        JSONObject dietician = dietician(dieticianId);
        Date start = parseTime(p.get("APPOINTMENT_TIME"));
        int duration = (int) number(String.valueOf(p.get("DURATION")));
        String message = null;
        if (client.optBoolean("guest")) {
            message = "Sign up to book an appointment";
        } else if (dietician == null) {
            message = "Unknown dietician";
        } else if (start == null || start.before(new Date())) {
            message = "Choose a time in the future";
        } else if (duration <= 0 || duration % SLOT_MINUTES != 0) {
            message = "Invalid duration";
        } else {
            List<Date> slots = slots(dietician);
            for (long t = start.getTime(); t < start.getTime() + duration * 60000L; t += SLOT_MINUTES * 60000L) {
                Date slot = new Date(t);
                JSONObject booking = bookingAt(dieticianId, slot);
                if (!slots.contains(slot)) {
                    message = "The dietician is not available at that time";
                } else if (booking != null && !client.getString("CLIENT_ID").equals(booking.optString("clientId"))) {
                    message = "That slot is already booked";
                }
            }
        }
        if (message != null) {
            AppServer.json(ex, status("failure", message));
            return;
        }
        synchronized (client) {
            JSONArray appointments = SyncRoutes.list(client, "appointments");
            for (int i = 0; i < appointments.length(); i++) {
                JSONObject a = appointments.getJSONObject(i);
                if ("BOOKED".equals(a.optString("status")) && a.getLong("start") > System.currentTimeMillis()) {
                    a.put("status", "RESCHEDULED");
                }
            }
            JSONObject appointment = new JSONObject();
            appointment.put("clientId", client.getString("CLIENT_ID"));
            appointment.put("APPOINTMENT_TIME", p.get("APPOINTMENT_TIME"));
            appointment.put("APPOINTMENT_TYPE", (int) number(String.valueOf(p.get("APPOINTMENT_TYPE"))));
            appointment.put("DIETICIAN_TYPE", (int) number(String.valueOf(p.get("DIETICIAN_TYPE"))));
            appointment.put("DIETICIAN_ID", dieticianId);
            appointment.put("DIETICIAN_NAME", dietician.getString("name"));
            appointment.put("DURATION", duration);
            appointment.put("start", start.getTime());
            appointment.put("status", "BOOKED");
            appointments.put(appointment);
        }
        AppServer.json(ex, status("success", "Appointment booked with " + dietician.getString("name")));
    }

    static Date parseTime(String text) {
        try {
            return text == null ? null : new SimpleDateFormat("dd-MM-yyyy hh:mm a", Locale.ENGLISH).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** Cancels the client's booked appointment at APPOINTMENT_TIME (with DIETICIAN_ID when given). */
    public void cancelAppointment(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        Date start = parseTime(p.get("APPOINTMENT_TIME"));
        String dieticianId = p.get("DIETICIAN_ID") == null ? "" : p.get("DIETICIAN_ID");
        synchronized (client) {
            JSONArray appointments = client.optJSONArray("appointments");
            for (int i = 0; start != null && appointments != null && i < appointments.length(); i++) {
                JSONObject a = appointments.getJSONObject(i);
                if ("BOOKED".equals(a.optString("status")) && a.getLong("start") == start.getTime()
                        && (dieticianId.isEmpty() || dieticianId.equals(a.optString("DIETICIAN_ID")))) {
                    a.put("status", "CANCELLED");
                    AppServer.json(ex, status("success", "Appointment cancelled"));
                    return;
                }
            }
        }
        AppServer.json(ex, status("failure", "No such appointment"));
    }

    // ---------------------------------------------------------------------------------------------
    // Device, push and tracking

    /** Keeps the FCM token and app version per device id. */
    public void registerDevice(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = jsonBody(ex);
        JSONObject client = bodyClient(ex, body);
        if (client == null) {
            return;
        }
        String deviceId = body.optString("device_id");
        if (deviceId.isEmpty()) {
            AppServer.reply(ex, 400, "application/json", status("failure", "device_id needed").toString());
            return;
        }
        synchronized (client) {
            JSONObject devices = client.optJSONObject("devices");
            if (devices == null) {
                devices = new JSONObject();
                client.put("devices", devices);
            }
            devices.put(deviceId, new JSONObject().put("registration_id", body.optString("registration_id"))
                    .put("app_version", body.opt("app_version")).put("updated", System.currentTimeMillis()));
        }
        AppServer.json(ex, status("success", "Device registered"));
    }

    /** Appends the JSON body to the client's list under key; a second one with the same id is kept once. */
    public void track(HttpExchange ex, String key, String idKey) throws IOException, JSONException {
        JSONObject body = jsonBody(ex);
        JSONObject client = bodyClient(ex, body);
        if (client == null) {
            return;
        }
        if (body.optString(idKey).isEmpty()) {
            AppServer.reply(ex, 400, "application/json", status("failure", idKey + " needed").toString());
            return;
        }
        synchronized (client) {
            JSONArray list = SyncRoutes.list(client, key);
            for (int i = 0; "fcmDelivered".equals(key) && i < list.length(); i++) {
                if (list.getJSONObject(i).optString(idKey).equals(body.optString(idKey))) {
                    AppServer.json(ex, status("success", "Already recorded"));
                    return;
                }
            }
            body.remove("client_id");
            list.put(body);
        }
        AppServer.json(ex, status("success", "Recorded"));
    }

    public void acceptTerms(HttpExchange ex) throws IOException, JSONException {
        JSONObject body = jsonBody(ex);
        JSONObject client = bodyClient(ex, body);
        if (client == null) {
            return;
        }
        client.put("termsAccepted", body.optBoolean("accepted"));
        client.put("termsAcceptedOn", System.currentTimeMillis());
        AppServer.json(ex, status("success", "Terms recorded"));
    }
}
