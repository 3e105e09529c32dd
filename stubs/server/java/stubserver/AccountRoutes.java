/*
 * Replacement app server: the account paths (OTP, sign-up, existence check, login, forgotten
 * password, profile update, guest login). Part of the stub server described in AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.Map;

public class AccountRoutes {
    public final AppServer server;

    private AccountRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        AccountRoutes routes = new AccountRoutes(server);
        server.serve("/m/sendOtp", routes::sendOtp);
        server.serve("/m/signUp", routes::signUp);
        server.serve("/m/verifyExistence", routes::verifyExistence);
        server.serve("/m/login", routes::login);
        server.serve("/m/forgotPassword", routes::forgotPassword);
        server.serve("/m/updateProfile", routes::updateProfile);
        server.serve("/m/guestLogin", routes::guestLogin);
    }

    static boolean isMobile(String mobile) {
        return mobile != null && mobile.matches("[0-9]{10}");
    }

    /** The login reply: the client's public fields and STATUS. */
    static JSONObject loginJson(JSONObject client, boolean status, String message) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("STATUS", status);
        json.put("message", message);
        if (client != null) {
            for (String key : new String[]{"CLIENT_ID", "APPUSER_ID", "NAME", "EMAIL", "PHONE"}) {
                json.put(key, client.optString(key));
            }
            json.put("ACTIVE", !client.optBoolean("guest"));
            json.put("TRIAL", client.optBoolean("TRIAL", true));
        }
        return json;
    }

    public void sendOtp(HttpExchange ex) throws IOException, JSONException {
        String mobile = AppServer.params(ex).get("mobile");
        JSONObject json = new JSONObject();
        if (!isMobile(mobile)) {
            json.put("status", "failure");
            json.put("message", "Invalid mobile number");
        } else {
            // The SMS itself is not sent: the code goes back in the reply, as the phone would read it.
            json.put("status", "success");
            json.put("message", "OTP sent to " + mobile);
            json.put("otp", server.newOtp(mobile));
        }
        AppServer.json(ex, json);
    }

    public void signUp(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = AppServer.params(ex);
        String source = p.get("source");
        String email = p.get("email") == null ? "" : p.get("email").trim().toLowerCase();
        String phone = p.get("phone");
        JSONObject json = new JSONObject();
        if ("google".equals(source)) {
            if (email.isEmpty()) {
                json.put("message", "Email is required");
                AppServer.json(ex, json);
                return;
            }
            JSONObject existing = server.findClient("EMAIL", email);
            if (existing != null) {
                // A known Google account signs in to its client.
                server.startSession(ex, existing.getString("CLIENT_ID"));
                json.put("EMAIL_COUNT", 1);
                json.put("CLIENT_ID", existing.getString("CLIENT_ID"));
                AppServer.json(ex, json);
                return;
            }
        } else {
            if (!isMobile(phone)) {
                json.put("message", "Invalid mobile number");
                AppServer.json(ex, json);
                return;
            }
            if (server.findClient("PHONE", phone) != null) {
                json.put("is_number_present", true);
                json.put("message", "Mobile number already registered");
                AppServer.json(ex, json);
                return;
            }
            if (!"truecaller".equals(source) && !server.checkOtp(phone, p.get("otp"))) {
                json.put("message", "Invalid OTP");
                AppServer.json(ex, json);
                return;
            }
            if (!email.isEmpty() && server.findClient("EMAIL", email) != null) {
                email = "";
            }
        }
        JSONObject client = server.newClient();
        String name = p.get("display_name") != null ? p.get("display_name")
                : ((p.get("first_name") == null ? "" : p.get("first_name")) + " "
                + (p.get("last_name") == null ? "" : p.get("last_name"))).trim();
        client.put("NAME", name);
        client.put("EMAIL", email);
        client.put("PHONE", phone == null ? "" : phone);
        client.put("password", p.get("password"));
        client.put("source", source == null ? "mobile" : source);
        client.put("isCallMe", Boolean.parseBoolean(p.get("is_call_me")));
        client.put("TRIAL", true);
        client.put("createdAt", System.currentTimeMillis());
        // the Play install referrer the app sends; a referral link names the inviting client
        client.put("referrer", p.get("referrer_code") == null ? "" : p.get("referrer_code"));
        server.startSession(ex, client.getString("CLIENT_ID"));
        AppServer.json(ex, loginJson(client, true, "success"));
    }

    public void verifyExistence(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = AppServer.params(ex);
        String email = p.get("email");
        JSONObject client = email != null ? server.findClient("EMAIL", email.trim())
                : server.findClient("PHONE", p.get("mobile"));
        JSONObject json = new JSONObject();
        if (client != null) {
            json.put("status", "success");
        } else {
            json.put("status", "failure");
            json.put("msg", "No account found for " + (email != null ? email : p.get("mobile")));
        }
        AppServer.json(ex, json);
    }

    public void login(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = AppServer.params(ex);
        String id = p.get("email") == null ? "" : p.get("email").trim();
        String password = p.get("password") == null ? "" : p.get("password");
        boolean byMobile = isMobile(id);
        JSONObject client = byMobile ? server.findClient("PHONE", id) : server.findClient("EMAIL", id);
        if (client == null) {
            AppServer.json(ex, loginJson(null, false, "No account found for " + id));
        } else if (byMobile ? server.checkOtp(id, password) : password.equals(client.optString("password"))) {
            server.startSession(ex, client.getString("CLIENT_ID"));
            AppServer.json(ex, loginJson(client, true, "success"));
        } else {
            AppServer.json(ex, loginJson(null, false, byMobile ? "Invalid OTP" : "Invalid password"));
        }
    }

    public void forgotPassword(HttpExchange ex) throws IOException, JSONException {
        String id = AppServer.params(ex).get("email");
        JSONObject client = isMobile(id) ? server.findClient("PHONE", id) : server.findClient("EMAIL", id);
        JSONObject json = new JSONObject();
        if (client == null) {
            json.put("status", "failure");
            json.put("message", "No account found for " + id);
        } else {
            // The new password is kept on the record in place of the mail that would carry it.
            client.put("password", server.token(4));
            json.put("status", "success");
            json.put("message", "A new password has been sent to " + id);
        }
        AppServer.json(ex, json);
    }

    public void updateProfile(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        String email = p.get("email") == null ? "" : p.get("email").trim().toLowerCase();
        String phone = p.get("phone") == null ? "" : p.get("phone").trim();
        JSONObject byEmail = server.findClient("EMAIL", email);
        JSONObject byPhone = server.findClient("PHONE", phone);
        String message;
        if (!isMobile(phone)) {
            message = "Invalid mobile number";
        } else if (byEmail != null && byEmail != client) {
            message = "Email already registered";
        } else if (byPhone != null && byPhone != client) {
            message = "Mobile number already registered";
        } else if (!phone.equals(client.optString("PHONE")) && !server.checkOtp(phone, p.get("otp"))) {
            message = "Invalid OTP";
        } else {
            client.put("EMAIL", email);
            client.put("PHONE", phone);
            if (p.get("password") != null && !p.get("password").isEmpty()) {
                client.put("password", p.get("password"));
            }
            message = "Profile updated successfully";
        }
        JSONObject json = new JSONObject();
        json.put("status", message.startsWith("Profile updated") ? "success" : "failure");
        json.put("message", message);
        AppServer.json(ex, json);
    }

    public void guestLogin(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.newClient();
        client.put("guest", true);
        client.put("guestLoginId", "G" + client.getString("CLIENT_ID"));
        client.put("createdAt", System.currentTimeMillis());
        server.startSession(ex, client.getString("CLIENT_ID"));
        JSONObject json = new JSONObject();
        json.put("guestLoginId", client.getString("guestLoginId"));
        AppServer.json(ex, json);
    }
}
