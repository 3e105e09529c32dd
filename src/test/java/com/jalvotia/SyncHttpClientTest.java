/*
 * Checks that a GET through SyncHttpClient calls its handler before get() returns. A JDK
 * HttpServer on a loopback port answers the request, the handler records the result in a one-slot
 * array, and the server is stopped in finally before the assertion runs.
 */
package com.jalvotia;

import static org.junit.Assert.assertEquals;

import com.loopj.android.http.SyncHttpClient;
import com.loopj.android.http.TextHttpResponseHandler;
import com.sun.net.httpserver.HttpServer;

import cz.msebera.android.httpclient.Header;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** The project's own SyncHttpClient runs a request on the calling thread, as the sync steps use it. */
@RunWith(RobolectricTestRunner.class)
public class SyncHttpClientTest {

    @Test
    public void getRunsSynchronouslyAndHandsTheBodyToTheHandler() throws Exception {
        // Port 0 lets the system choose a free port, which is read back later with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ping", ex -> {
            // The body echoes the raw query, so a request for /ping?x=1 is answered with "pong
            // x=1" and status 200, giving the expected "200 pong x=1".
            byte[] b = ("pong " + ex.getRequestURI().getQuery()).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        server.start();
        // An array slot lets the anonymous handler write a result, since it can only capture
        // effectively final locals. On failure a different string is stored, so the assertion
        // tells the two outcomes apart and stays null if neither ran.
        final String[] got = new String[1];
        try {
            new SyncHttpClient().get("http://127.0.0.1:" + server.getAddress().getPort() + "/ping?x=1",
                    new TextHttpResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, String responseString) {
                            got[0] = statusCode + " " + responseString;
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            got[0] = "failed " + statusCode;
                        }
                    });
        } finally {
            server.stop(0);
        }
        // no looper is idled: the answer is there as soon as get() returns
        assertEquals("200 pong x=1", got[0]);
    }
}
