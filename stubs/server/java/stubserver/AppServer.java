/*
 * Replacement of the app's backend server for tests and the start run (see README): a small HTTP
 * server on 127.0.0.1 that keeps accounts, sessions and what the app posts, and answers the content
 * reads from the JSON files in stubs/server/resources/stubserver/.
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AppServer {
    public static final String SESSION_COOKIE = "SESSION";

    public final HttpServer http;
    public final ExecutorService executor = Executors.newCachedThreadPool();
    public final SecureRandom random = new SecureRandom();
    // client id -> client record; session token -> client id; mobile -> last OTP sent
    public final Map<String, JSONObject> clients = new ConcurrentHashMap<>();
    public final Map<String, String> sessions = new ConcurrentHashMap<>();
    public final Map<String, String> otps = new ConcurrentHashMap<>();
    // uploaded files by kind: "profile/{cid}", "transformation/{cid}/{date}", "chat/{cid}/{name}"
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private int nextClientId = 1001;

    private AppServer(HttpServer http) {
        this.http = http;
    }

    public static AppServer start(int port) throws IOException {
        AppServer server = new AppServer(HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0));
        server.http.setExecutor(server.executor);
        AccountRoutes.register(server);
        ProfileRoutes.register(server);
        ContentRoutes.register(server);
        ChallengeRoutes.register(server);
        CoinRoutes.register(server);
        PictureRoutes.register(server);
        SyncRoutes.register(server);
        OtherRoutes.register(server);
        WebRoutes.register(server);
        server.http.start();
        return server;
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** A handler of a path that may throw, as the route files write them. */
    public interface Route {
        void handle(HttpExchange ex) throws Exception;
    }

    public void route(String path, HttpHandler h) {
        http.createContext(path, h);
    }

    /** Adds a path; an exception in the handler answers 500 with its message. */
    public void serve(String path, Route r) {
        route(path, ex -> {
            try {
                r.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                reply(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
    }

    public String clientIdOf(HttpExchange ex) {
        List<String> headers = ex.getRequestHeaders().get("Cookie");
        if (headers == null) {
            return null;
        }
        for (String header : headers) {
            for (String part : header.split(";")) {
                String[] pair = part.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equals(SESSION_COOKIE) && sessions.containsKey(pair[1])) {
                    return sessions.get(pair[1]);
                }
            }
        }
        return null;
    }

    public JSONObject client(String clientId) {
        return clientId == null ? null : clients.get(clientId);
    }

    /** The record of the session's client, or null after answering 401. */
    public JSONObject requireClient(HttpExchange ex) throws IOException {
        JSONObject client = client(clientIdOf(ex));
        if (client == null) {
            reply(ex, 401, "application/json", "{\"status\":\"failure\",\"message\":\"Not logged in\"}");
        }
        return client;
    }

    /** Creates a client record with a new client id and app user id. */
    public synchronized JSONObject newClient() {
        JSONObject client = new JSONObject();
        String clientId = String.valueOf(nextClientId++);
        try {
            client.put("CLIENT_ID", clientId);
            client.put("APPUSER_ID", "9" + clientId);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        clients.put(clientId, client);
        return client;
    }

    /** The client whose field key equals value (ignoring case), or null. */
    public JSONObject findClient(String key, String value) {
        if (value == null || value.isEmpty()) {
            return null;
        }
        for (JSONObject client : clients.values()) {
            if (value.equalsIgnoreCase(client.optString(key))) {
                return client;
            }
        }
        return null;
    }

    /** Starts a session for the client and sets its cookie on the reply. */
    public void startSession(HttpExchange ex, String clientId) {
        String token = token(16);
        sessions.put(token, clientId);
        ex.getResponseHeaders().add("Set-Cookie", SESSION_COOKIE + "=" + token + "; Path=/; HttpOnly");
    }

    public String token(int bytes) {
        byte[] b = new byte[bytes];
        random.nextBytes(b);
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            sb.append(String.format("%02x", x));
        }
        return sb.toString();
    }

    /** Makes a new 4-digit OTP for the mobile and keeps it as the last one sent. */
    public String newOtp(String mobile) {
        String otp = String.valueOf(1000 + random.nextInt(9000));
        otps.put(mobile, otp);
        return otp;
    }

    public String lastOtp(String mobile) {
        return otps.get(mobile);
    }

    /** True and the OTP used up when otp is the last one sent to mobile. */
    public boolean checkOtp(String mobile, String otp) {
        if (mobile == null || otp == null || otp.isEmpty() || !otp.equals(otps.get(mobile))) {
            return false;
        }
        otps.remove(mobile);
        return true;
    }

    public static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> params = new HashMap<>();
        parse(ex.getRequestURI().getRawQuery(), params);
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.contains("application/x-www-form-urlencoded")) {
            parse(body(ex), params);
        }
        return params;
    }

    private static void parse(String text, Map<String, String> params) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
    }

    public static String body(HttpExchange ex) throws IOException {
        return new String(bytes(ex), StandardCharsets.UTF_8);
    }

    // the exchange's attributes belong to its context, so the bodies are kept here
    private static final Map<HttpExchange, byte[]> BODIES = new WeakHashMap<>();

    /** The raw request body, read once and kept for the exchange. */
    public static byte[] bytes(HttpExchange ex) throws IOException {
        synchronized (BODIES) {
            byte[] body = BODIES.get(ex);
            if (body == null) {
                body = readAll(ex.getRequestBody());
                BODIES.put(ex, body);
            }
            return body;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static void reply(HttpExchange ex, int code, String contentType, String text) throws IOException {
        reply(ex, code, contentType, text.getBytes(StandardCharsets.UTF_8));
    }

    public static void reply(HttpExchange ex, int code, String contentType, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
    }

    /** Answers 200 with the JSON text of value. */
    public static void json(HttpExchange ex, Object value) throws IOException {
        reply(ex, 200, "application/json", value.toString());
    }

    public static String data(String name) {
        try (InputStream in = AppServer.class.getResourceAsStream("/stubserver/" + name)) {
            if (in == null) {
                throw new IllegalArgumentException("no data file " + name);
            }
            return new String(readAll(in), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
