/*
 * Wraps one HttpRequest for asynchronous use. Setters store query params, headers, body and
 * timeouts; startAsync hands the blocking execute() to a shared daemon thread pool and posts the
 * outcome back to a Handler, where the listener is called. Response getters read straight from the
 * HttpRequest, so before onConnectionFinished the code is -1 and the body null. cancel() sets a
 * flag checked on the handler thread and disconnects the socket so the worker returns early.
 */
package net.vallara.ads.common.connection;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import net.vallara.ads.common.connection.httplib.HttpRequest;
import net.vallara.ads.common.utils.AcbError;

/**
 * An asynchronous HTTP request. startAsync runs it on a background thread and reports to the
 * listener on the given handler: onConnectionFinished for any HTTP response (check isSucceeded),
 * onConnectionFailed when no response arrived. After cancel() the listener hears nothing.
 */
public class AcbHttpConnection {

    public interface OnConnectionFinishedListener {
        void onConnectionFinished(AcbHttpConnection connection);

        void onConnectionFailed(AcbHttpConnection connection, AcbError error);
    }

    /**
     * 15 seconds, used for both connect and read unless a setter overrides it.
     */
    private static final int DEFAULT_TIMEOUT_MS = 15000;

    /**
     * Threads are created on demand and reused when idle; as daemon threads they do not keep the
     * process's JVM alive for pending requests.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "AcbHttpConnection");
            thread.setDaemon(true);
            return thread;
        }
    });

    private final HttpRequest request;
    private String requestBody;
    private Map<String, String> headers;
    private Map<String, String> requestParams;
    private int connectTimeout = DEFAULT_TIMEOUT_MS;
    private int readTimeout = DEFAULT_TIMEOUT_MS;
    private OnConnectionFinishedListener listener;
    /**
     * Written on the caller's thread and read on the handler thread, hence volatile.
     */
    private volatile boolean canceled;

    public AcbHttpConnection(String url, HttpRequest.Method method) {
        request = new HttpRequest(url, method);
    }

    public void setRequestBody(String body) {
        this.requestBody = body;
    }

    public void setHeaders(Map<String, String> headers) {
        this.headers = headers;
    }

    /**
     * Sent URL-encoded in the query string.
     */
    public void setRequestParams(Map<String, String> params) {
        this.requestParams = params;
    }

    /** In milliseconds. */
    public AcbHttpConnection setConnectTimeout(int timeoutMs) {
        this.connectTimeout = timeoutMs;
        return this;
    }

    /** In milliseconds. */
    public AcbHttpConnection setReadTimeout(int timeoutMs) {
        this.readTimeout = timeoutMs;
        return this;
    }

    public void setConnectionFinishedListener(OnConnectionFinishedListener listener) {
        this.listener = listener;
    }

    /**
     * Reports on the calling thread's looper, or on the main looper when it has none.
     */
    public void startAsync() {
        Looper looper = Looper.myLooper();
        startAsync(new Handler(looper != null ? looper : Looper.getMainLooper()));
    }

    public void startAsync(final Handler handler) {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                AcbError error = null;
                try {
                    // Blocking; non-2xx responses return normally, so only I/O and URL errors
                    // reach the catch.
                    request.execute(requestParams, headers, requestBody, connectTimeout, readTimeout);
                } catch (Exception e) {
                    // Every exception, including the one caused by cancel() disconnecting the
                    // socket, becomes code -1 carrying the exception text.
                    error = new AcbError(-1, e.toString());
                }
                final AcbError failure = error;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // The listener is read at delivery time, so one set after startAsync still
                        // receives the result.
                        OnConnectionFinishedListener l = listener;
                        // Checked on the handler thread, so a cancel() made before this post runs
                        // suppresses the callback even if the request had already completed.
                        if (canceled || l == null) {
                            return;
                        }
                        if (failure != null) {
                            l.onConnectionFailed(AcbHttpConnection.this, failure);
                        } else {
                            l.onConnectionFinished(AcbHttpConnection.this);
                        }
                    }
                });
            }
        });
    }

    public void cancel() {
        canceled = true;
        request.disconnect();
    }

    /**
     * True for 2xx responses and for 304 (not modified).
     */
    public boolean isSucceeded() {
        int code = request.getResponseCode();
        // Example: 204 and 304 pass, 302 and 404 fail, and -1 (no response read) fails.
        return (code >= 200 && code < 300) || code == 304;
    }

    public int getResponseCode() {
        return request.getResponseCode();
    }

    public String getResponseMessage() {
        return request.getResponseMessage();
    }

    public String getBodyString() {
        byte[] body = request.getResponseBody();
        // Null before a response is read; bytes are always decoded as UTF-8, whatever charset the
        // response declares.
        return body == null ? null : new String(body, StandardCharsets.UTF_8);
    }

    /**
     * The body as a JSON object, or null when it is not one.
     */
    public JSONObject getBodyJSON() {
        try {
            // A null or non-object body throws inside the constructor, which is caught and turned
            // into null.
            return new JSONObject(getBodyString());
        } catch (Exception e) {
            return null;
        }
    }
}
