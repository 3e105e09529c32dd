/*
 * Replacement of the dietician chat server (wss://app2.service.example/room/chat), on the served
 * Java-WebSocket library. A client joins its room at /room/chat/{clientId}/{appUserId} with its
 * session cookie; a dietician joins the same room at /room/chat/{clientId}/dietician?name=...
 * (or posts through postDieticianMessage). Messages are relayed to everyone in the room as
 * {kind:"talk"}, kept on the client's record for /m/getmychat (OtherRoutes), and a leaving side is
 * announced to the others as {kind:"quit"}. Part of the stub server described in AppServer.
 */
package stubserver;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ChatServer extends WebSocketServer {
    public static final String ROOM_PATH = "/room/chat/";
    public static final String DIETICIAN = "dietician";
    // Key of the client's record that holds its chat history.
    public static final String MESSAGES = "chatMessages";

    public final AppServer app;
    // client id -> the open sockets of its room
    private final Map<String, Set<WebSocket>> rooms = new ConcurrentHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);

    /** One side of a room: the client (role CLIENT) or a dietician. */
    static class Member {
        final String clientId;
        final String role;
        final String name;

        Member(String clientId, String role, String name) {
            this.clientId = clientId;
            this.role = role;
            this.name = name;
        }
    }

    public ChatServer(AppServer app, InetSocketAddress address) {
        super(address);
        this.app = app;
        setReuseAddr(true);
    }

    /** Starts on port 443 of the address the test hosts file gives the chat host (127.0.0.2). */
    public static ChatServer start(AppServer app) throws Exception {
        return start(app, new InetSocketAddress(java.net.InetAddress.getByName("app2.service.example"), 443));
    }

    /** Starts with TLS from the keystore at system property stub.keystore (plain ws without it). */
    public static ChatServer start(AppServer app, InetSocketAddress address) throws Exception {
        ChatServer chat = new ChatServer(app, address);
        String keystore = System.getProperty("stub.keystore");
        if (keystore != null && !keystore.isEmpty()) {
            chat.setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext(keystore)));
        }
        chat.start();
        if (!chat.started.await(10, TimeUnit.SECONDS)) {
            chat.stop();
            throw new IllegalStateException("chat server did not start on " + address);
        }
        return chat;
    }

    static SSLContext sslContext(String keystore) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** The member a handshake joins as, or null when its path or session does not give one. */
    Member member(ClientHandshake handshake) {
        URI uri = URI.create(handshake.getResourceDescriptor());
        String path = uri.getPath();
        if (path == null || !path.startsWith(ROOM_PATH)) {
            return null;
        }
        String[] ids = path.substring(ROOM_PATH.length()).split("/");
        JSONObject client = ids.length == 2 ? app.client(ids[0]) : null;
        if (client == null) {
            return null;
        }
        if (DIETICIAN.equals(ids[1])) {
            String name = DIETICIAN;
            for (String pair : uri.getRawQuery() == null ? new String[0] : uri.getRawQuery().split("&")) {
                if (pair.startsWith("name=")) {
                    name = URLDecoder.decode(pair.substring(5), StandardCharsets.UTF_8);
                }
            }
            return new Member(ids[0], "DIETICIAN", name);
        }
        String session = null;
        for (String part : handshake.getFieldValue("Cookie").split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(AppServer.SESSION_COOKIE)) {
                session = app.sessions.get(pair[1]);
            }
        }
        if (!ids[0].equals(session) || !ids[1].equals(client.optString("APPUSER_ID"))) {
            return null;
        }
        return new Member(ids[0], "CLIENT", client.optString("NAME"));
    }

    @Override
    public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket conn, Draft draft, ClientHandshake request)
            throws InvalidDataException {
        if (member(request) == null) {
            throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Not logged in to this room");
        }
        return super.onWebsocketHandshakeReceivedAsServer(conn, draft, request);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        Member member = member(handshake);
        if (member == null) {
            conn.close(CloseFrame.POLICY_VALIDATION, "Not logged in to this room");
            return;
        }
        conn.setAttachment(member);
        rooms.computeIfAbsent(member.clientId, id -> ConcurrentHashMap.newKeySet()).add(conn);
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        Member member = conn.getAttachment();
        if (member == null) {
            return;
        }
        Set<WebSocket> room = rooms.get(member.clientId);
        if (room != null && room.remove(conn)) {
            try {
                send(room, new JSONObject().put("kind", "quit").put("clientId", member.clientId)
                        .put("user", member.name).put("message", " has left the chat"));
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** A frame {text, clientId, role, type}; a dietician may add options (quick replies). */
    @Override
    public void onMessage(WebSocket conn, String message) {
        Member member = conn.getAttachment();
        try {
            JSONObject frame = new JSONObject(message);
            String text = frame.optString("text");
            if (member == null || text.isEmpty() || !member.clientId.equals(frame.optString("clientId", member.clientId))) {
                return;
            }
            post(member, text, frame.optJSONArray("options"));
        } catch (JSONException e) {
            conn.send("{\"kind\":\"error\",\"message\":\"JSON frame needed\"}");
        }
    }

    /** A dietician's message into the client's room, as a dietician's socket would send it. */
    public void postDieticianMessage(String clientId, String dieticianName, String text, JSONArray options) {
        if (app.client(clientId) == null) {
            throw new IllegalArgumentException("unknown client " + clientId);
        }
        post(new Member(clientId, "DIETICIAN", dieticianName), text, options);
    }

    /** A dietician leaving the client's room, announced as a dietician's socket closing would be. */
    public void dieticianLeaves(String clientId, String dieticianName) throws JSONException {
        Set<WebSocket> room = rooms.get(clientId);
        if (room != null) {
            send(room, new JSONObject().put("kind", "quit").put("clientId", clientId)
                    .put("user", dieticianName).put("message", " has left the chat"));
        }
    }

    void post(Member member, String text, JSONArray options) {
        JSONObject client = app.client(member.clientId);
        try {
            String metadata = options == null ? "" : new JSONObject().put("options", options).toString();
            JSONObject stored = new JSONObject();
            stored.put("TIMESTAMP", String.valueOf(System.currentTimeMillis()));
            stored.put("COMMENTED_BY", member.name);
            stored.put("MESSAGE", text);
            stored.put("METADATA", metadata);
            stored.put("ROLE", member.role);
            synchronized (client) {
                JSONArray messages = client.optJSONArray(MESSAGES);
                if (messages == null) {
                    messages = new JSONArray();
                    client.put(MESSAGES, messages);
                }
                messages.put(stored);
            }
            Set<WebSocket> room = rooms.get(member.clientId);
            if (room != null) {
                send(room, new JSONObject().put("kind", "talk").put("clientId", member.clientId)
                        .put("username", member.name).put("message", text).put("metadata", metadata));
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    void send(Set<WebSocket> room, JSONObject frame) {
        for (WebSocket socket : room) {
            if (socket.isOpen()) {
                socket.send(frame.toString());
            }
        }
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        started.countDown();
    }
}
