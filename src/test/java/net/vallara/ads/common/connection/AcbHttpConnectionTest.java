package net.vallara.ads.common.connection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;

/** Real HTTP against a server on 127.0.0.1; results are posted to the main looper, which the test idles. */
@RunWith(RobolectricTestRunner.class)
public class AcbHttpConnectionTest {
    private HttpServer server;
    private String base;
    private final Map<String, String> seen = Collections.synchronizedMap(new HashMap<String, String>());
    private final List<String> calls = new ArrayList<>();
    private final CountDownLatch arrived = new CountDownLatch(1);
    private final CountDownLatch release = new CountDownLatch(1);

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) {
                try {
                    String path = ex.getRequestURI().getPath();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    InputStream in = ex.getRequestBody();
                    for (int b; (b = in.read()) != -1; ) {
                        body.write(b);
                    }
                    seen.put("method", ex.getRequestMethod());
                    seen.put("body", body.toString("UTF-8"));
                    seen.put("type", ex.getRequestHeaders().getFirst("Content-Type"));
                    seen.put("x", ex.getRequestHeaders().getFirst("X-Test"));
                    seen.put("query", URLDecoder.decode(String.valueOf(ex.getRequestURI().getRawQuery()), "UTF-8"));
                    arrived.countDown();
                    if (path.equals("/slow")) {
                        release.await(5, TimeUnit.SECONDS);
                    }
                    byte[] out = "{\"ok\":1}".getBytes(StandardCharsets.UTF_8);
                    ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
                    OutputStream os = ex.getResponseBody();
                    os.write(out);
                    os.close();
                } catch (Exception ignored) {
                    // the client went away (cancel)
                }
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Starts with results posted to the main looper, waits until the result is posted, then idles the looper. */
    private void run(AcbHttpConnection conn, Runnable afterStart) throws Exception {
        final CountDownLatch posted = new CountDownLatch(1);
        Handler main = new Handler(Looper.getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message msg, long uptimeMillis) {
                boolean queued = super.sendMessageAtTime(msg, uptimeMillis);
                posted.countDown();
                return queued;
            }
        };
        conn.setConnectionFinishedListener(new AcbHttpConnection.OnConnectionFinishedListener() {
            @Override
            public void onConnectionFinished(AcbHttpConnection c) {
                calls.add("finished " + c.getResponseCode());
            }

            @Override
            public void onConnectionFailed(AcbHttpConnection c, AcbError error) {
                calls.add("failed " + error.getCode());
            }
        });
        conn.startAsync(main);
        if (afterStart != null) {
            afterStart.run();
        }
        assertTrue(posted.await(5, TimeUnit.SECONDS));
        assertTrue("callbacks wait for the looper", calls.isEmpty());
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void postSendsBodyAndHeadersAndReadsJson() throws Exception {
        AcbHttpConnection conn = new AcbHttpConnection(base + "/strategy", HttpRequest.Method.POST);
        conn.setRequestBody("{\"placement\":\"Splash\"}");
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "application/json");
        headers.put("X-Test", "42");
        conn.setHeaders(headers);
        run(conn.setConnectTimeout(2000).setReadTimeout(2000), null);

        assertEquals(Collections.singletonList("finished 200"), calls);
        assertEquals("POST", seen.get("method"));
        assertEquals("{\"placement\":\"Splash\"}", seen.get("body"));
        assertEquals("application/json", seen.get("type"));
        assertEquals("42", seen.get("x"));
        assertTrue(conn.isSucceeded());
        assertEquals("{\"ok\":1}", conn.getBodyString());
        assertEquals(1, conn.getBodyJSON().optInt("ok"));
    }

    @Test
    public void getSendsParamsAndReportsAnErrorStatusAsFinished() throws Exception {
        AcbHttpConnection conn = new AcbHttpConnection(base + "/missing", HttpRequest.Method.GET);
        Map<String, String> params = new HashMap<>();
        params.put("strategyid", "7");
        conn.setRequestParams(params);
        run(conn, null);

        assertEquals("GET", seen.get("method"));
        assertEquals("strategyid=7", seen.get("query"));
        assertEquals(Collections.singletonList("finished 404"), calls);
        assertFalse(conn.isSucceeded());
        assertEquals("Not Found", conn.getResponseMessage());
    }

    @Test
    public void refusedConnectionReportsFailure() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        run(new AcbHttpConnection("http://127.0.0.1:" + port + "/", HttpRequest.Method.GET), null);
        assertEquals(Collections.singletonList("failed -1"), calls);
    }

    @Test
    public void canceledRequestCallsNothingBack() throws Exception {
        final AcbHttpConnection conn = new AcbHttpConnection(base + "/slow", HttpRequest.Method.GET);
        run(conn, new Runnable() {
            @Override
            public void run() {
                try {
                    assertTrue(arrived.await(5, TimeUnit.SECONDS));
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
                conn.cancel();
                release.countDown();
            }
        });
        assertTrue(calls.isEmpty());
    }
}
