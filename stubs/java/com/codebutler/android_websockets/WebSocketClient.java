package com.codebutler.android_websockets;

import org.apache.http.message.BasicNameValuePair;
import org.java_websocket.handshake.ServerHandshake;

import java.net.URI;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/**
 * Stand-in for codebutler's android-websockets client (no registry serves it), written from the
 * app's calls. The socket work is handed on to the served Java-WebSocket client; the extra headers
 * go out on the handshake, and connect, messages, disconnect and errors reach the Listener on the
 * socket's own thread.
 */
public class WebSocketClient {

    private static TrustManager[] sTrustManagers;

    private final URI mURI;
    private final Listener mListener;
    private final List<BasicNameValuePair> mExtraHeaders;
    private org.java_websocket.client.WebSocketClient mClient;
    // set by disconnect: a socket still connecting then closes as soon as it opens
    private volatile boolean mDisconnected;

    public interface Listener {
        void onConnect();

        void onMessage(String message);

        void onMessage(byte[] data);

        void onDisconnect(int code, String reason);

        void onError(Exception error);
    }

    public WebSocketClient(URI uri, Listener listener, List<BasicNameValuePair> extraHeaders) {
        mURI = uri;
        mListener = listener;
        mExtraHeaders = extraHeaders;
    }

    public static void setTrustManagers(TrustManager[] trustManagers) {
        sTrustManagers = trustManagers;
    }

    public synchronized void connect() {
        if (isConnected()) {
            return;
        }
        Map<String, String> headers = new HashMap<String, String>();
        if (mExtraHeaders != null) {
            for (BasicNameValuePair header : mExtraHeaders) {
                if (header.getValue() != null) {
                    headers.put(header.getName(), header.getValue());
                }
            }
        }
        mDisconnected = false;
        // A Java-WebSocket client connects only once, so each connect builds a new one.
        mClient = new org.java_websocket.client.WebSocketClient(mURI, headers) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                if (mDisconnected) {
                    close();
                    return;
                }
                mListener.onConnect();
            }

            @Override
            public void onMessage(String message) {
                mListener.onMessage(message);
            }

            @Override
            public void onMessage(ByteBuffer bytes) {
                byte[] data = new byte[bytes.remaining()];
                bytes.get(data);
                mListener.onMessage(data);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                mListener.onDisconnect(code, reason);
            }

            @Override
            public void onError(Exception ex) {
                mListener.onError(ex);
            }
        };
        if ("wss".equalsIgnoreCase(mURI.getScheme()) && sTrustManagers != null) {
            try {
                SSLContext sslContext = SSLContext.getInstance("TLS");
                sslContext.init(null, sTrustManagers, null);
                mClient.setSocketFactory(sslContext.getSocketFactory());
            } catch (GeneralSecurityException e) {
                mListener.onError(e);
                return;
            }
        }
        mClient.connect();
    }

    public synchronized boolean isConnected() {
        return mClient != null && mClient.isOpen();
    }

    public synchronized void send(String message) {
        mClient.send(message);
    }

    public synchronized void disconnect() {
        mDisconnected = true;
        if (mClient != null && mClient.isOpen()) {
            mClient.close();
        }
    }
}
