/*
 * Replacement app server: coins (balance and history, earning, redeeming for a coupon) and the
 * shop login (a signed token checked, a shop cookie set). Part of the stub server described in
 * AppServer.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CoinRoutes {
    // the key the app signs its shop token with (BuyFoodFragment)
    public static final String SHOP_SECRET = "YOUR_JWT_SIGNING_SECRET_PLACEHOLDER";

    public final AppServer server;
    // shop accounts: email -> password
    public final Map<String, String> shopAccounts = new ConcurrentHashMap<>();

    private CoinRoutes(AppServer server) {
        this.server = server;
    }

    public static void register(AppServer server) {
        CoinRoutes routes = new CoinRoutes(server);
        server.serve("/m/coins", routes::coins);
        server.serve("/m/coins/earn", routes::earn);
        server.serve("/m/coins/redeem", routes::redeem);
        server.serve("/m/inviteFriendText", routes::inviteFriendText);
        server.serve("/m/shop/login", routes::shopLogin);
        server.serve("/m/shop/signup", routes::shopSignUp);
    }

    static JSONObject settings() throws JSONException {
        return new JSONObject(AppServer.data("coins.json"));
    }

    static int total(JSONObject client, String type) {
        JSONArray history = client.optJSONArray("coinHistory");
        int total = 0;
        for (int i = 0; history != null && i < history.length(); i++) {
            JSONObject entry = history.optJSONObject(i);
            if (type.equals(entry.optString("transaction_type"))) {
                total += entry.optInt("amount");
            }
        }
        return total;
    }

    static int balance(JSONObject client) {
        return total(client, "EARNED") - total(client, "REDEEMED");
    }

    static void add(JSONObject client, String type, int amount, String comment, String coupon) throws JSONException {
        synchronized (client) {
            if (!client.has("coinHistory")) {
                client.put("coinHistory", new JSONArray());
            }
            JSONObject entry = new JSONObject();
            entry.put("comment", comment);
            entry.put("coupon_code", coupon);
            entry.put("date", new SimpleDateFormat("dd-MM-yyyy", Locale.US).format(new Date()));
            entry.put("transaction_type", type);
            entry.put("amount", amount);
            client.getJSONArray("coinHistory").put(entry);
        }
    }

    public void coins(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        JSONObject json = new JSONObject();
        json.put("total_earned", total(client, "EARNED"));
        json.put("total_redeemed", total(client, "REDEEMED"));
        JSONArray history = client.optJSONArray("coinHistory");
        json.put("coins_history", history == null ? new JSONArray() : history);
        AppServer.json(ex, json);
    }

    public void earn(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        Map<String, String> p = AppServer.params(ex);
        JSONObject earn = settings().getJSONObject("earn");
        String type = p.get("coin_type_id");
        if (type == null || !earn.has(type)) {
            AppServer.json(ex, new JSONObject().put("message", "Unknown coin type"));
            return;
        }
        int amount = earn.getInt(type);
        add(client, "EARNED", amount, p.get("comment") == null ? "" : p.get("comment"), "");
        JSONObject data = new JSONObject().put("coin_type_id", type).put("amount", amount).put("total", balance(client));
        AppServer.json(ex, new JSONObject().put("message", "success").put("data", data));
    }

    /** The invite text with the number of friends who signed up with the client as their referrer. */
    public void inviteFriendText(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        int friends = 0;
        for (JSONObject other : server.clients.values()) {
            friends += client.getString("CLIENT_ID").equals(other.optString("referrer")) ? 1 : 0;
        }
        AppServer.json(ex, new JSONObject().put("text", String.format(settings().getString("invite_text"), friends)));
    }

    public void redeem(HttpExchange ex) throws IOException, JSONException {
        JSONObject client = server.requireClient(ex);
        if (client == null) {
            return;
        }
        int coins;
        try {
            coins = Integer.parseInt(AppServer.params(ex).get("coins").trim());
        } catch (RuntimeException e) {
            coins = 0;
        }
        int min = settings().getInt("min_redeem");
        JSONObject json = new JSONObject();
        synchronized (client) {
            if (coins < min) {
                json.put("status", "failure").put("message", "Redeem at least " + min + " coins").put("data", new JSONObject());
            } else if (coins > balance(client)) {
                json.put("status", "failure").put("message", "Not enough coins").put("data", new JSONObject());
            } else {
                String coupon = "JV" + server.token(4).toUpperCase(Locale.US);
                add(client, "REDEEMED", coins, "Redeemed for a coupon", coupon);
                json.put("status", "success").put("message", "Your coupon code is " + coupon)
                        .put("data", new JSONObject().put("coupon_code", coupon));
            }
        }
        AppServer.json(ex, json);
    }

    /** The email of a token signed with the shop key, or null. */
    static String tokenEmail(String token) {
        try {
            String[] parts = token.split("\\.");
            if (parts.length != 3) {
                return null;
            }
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SHOP_SECRET.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            byte[] expected = mac.doFinal((parts[0] + "." + parts[1]).getBytes(StandardCharsets.US_ASCII));
            if (!MessageDigest.isEqual(expected, Base64.getUrlDecoder().decode(parts[2]))) {
                return null;
            }
            JSONObject header = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[0]), StandardCharsets.UTF_8));
            if (!"HS256".equals(header.optString("alg"))) {
                return null;
            }
            String email = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).optString("email");
            return email.isEmpty() ? null : email.toLowerCase(Locale.US);
        } catch (Exception e) {
            return null;
        }
    }

    static JSONObject shopReply(boolean success, int errorCode, String message) throws JSONException {
        JSONObject data = new JSONObject().put("message", message);
        if (!success) {
            data.put("errorCode", errorCode);
        }
        return new JSONObject().put("success", success).put("data", data);
    }

    void startShopSession(HttpExchange ex) {
        ex.getResponseHeaders().add("Set-Cookie", "shop_session=" + server.token(16) + "; Path=/");
    }

    /** Error 24: no shop account for the token's email. */
    public void shopLogin(HttpExchange ex) throws IOException, JSONException {
        String email = tokenEmail(String.valueOf(AppServer.params(ex).get("shopAuthKey")));
        if (email == null) {
            AppServer.json(ex, shopReply(false, 1, "Invalid token"));
        } else if (!shopAccounts.containsKey(email)) {
            AppServer.json(ex, shopReply(false, 24, "No shop account for " + email));
        } else {
            startShopSession(ex);
            AppServer.json(ex, shopReply(true, 0, "Logged in"));
        }
    }

    /** Error 38: the shop account exists already. */
    public void shopSignUp(HttpExchange ex) throws IOException, JSONException {
        Map<String, String> p = AppServer.params(ex);
        String email = p.get("email") == null ? "" : p.get("email").trim().toLowerCase(Locale.US);
        String password = p.get("password");
        if (email.isEmpty() || password == null || password.isEmpty()) {
            AppServer.json(ex, shopReply(false, 2, "Email and password needed"));
        } else if (shopAccounts.putIfAbsent(email, password) != null) {
            AppServer.json(ex, shopReply(false, 38, "Shop account exists"));
        } else {
            startShopSession(ex);
            AppServer.json(ex, shopReply(true, 0, "Signed up"));
        }
    }
}
