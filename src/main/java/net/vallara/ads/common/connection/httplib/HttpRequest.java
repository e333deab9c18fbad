/*
 * Performs one synchronous HTTP GET or POST with HttpURLConnection and keeps the outcome in fields
 * for later reads. execute() builds the URL with buildUrl, sets timeouts and headers, streams the
 * optional body, then reads the status and the whole body through readAll before disconnecting.
 * The live connection is published in a volatile field so disconnect() from another thread can
 * abort it.
 */
package net.vallara.ads.common.connection.httplib;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * One blocking HTTP exchange over HttpURLConnection. Request params go into the query string, the
 * body (if any) is sent as UTF-8. After execute() the response code, message and body are set.
 */
public class HttpRequest {

    public enum Method {
        GET, POST
    }

    private final String url;
    private final Method method;
    /**
     * Published by execute() so disconnect() on another thread sees the live connection.
     */
    private volatile HttpURLConnection connection;

    /**
     * Stays -1 until execute() has read a status line.
     */
    private int responseCode = -1;
    private String responseMessage;
    private byte[] responseBody;

    public HttpRequest(String url, Method method) {
        this.url = url;
        this.method = method;
    }

    /**
     * Sends the request and reads the whole response. Non-2xx responses are read too (from the
     * error stream); only I/O failures throw.
     */
    public void execute(Map<String, String> params, Map<String, String> headers, String body,
                        int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(buildUrl(url, params)).openConnection();
        connection = conn;
        try {
            conn.setRequestMethod(method.name());
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            conn.setUseCaches(false);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (body != null) {
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                conn.setDoOutput(true);
                // Fixed-length mode sends Content-Length up front and streams the bytes instead of
                // buffering the whole body.
                conn.setFixedLengthStreamingMode(bytes.length);
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            }
            // Also performs the exchange when no body was written and the connection is not yet
            // open.
            responseCode = conn.getResponseCode();
            responseMessage = conn.getResponseMessage();
            // Codes of 400 and above deliver their body on the error stream, because
            // getInputStream throws for them.
            InputStream in = responseCode >= 400 ? conn.getErrorStream() : conn.getInputStream();
            // A missing stream, such as an error with no body, leaves an empty array, so a
            // completed execute() never leaves the body null.
            responseBody = in != null ? readAll(in) : new byte[0];
        } finally {
            // Runs on success and on failure, so the connection is released even when writing or
            // reading throws.
            conn.disconnect();
        }
    }

    /**
     * Aborts a running exchange; execute() then fails with an IOException.
     */
    public void disconnect() {
        HttpURLConnection conn = connection;
        if (conn != null) {
            conn.disconnect();
        }
    }

    public int getResponseCode() {
        return responseCode;
    }

    public String getResponseMessage() {
        return responseMessage;
    }

    public byte[] getResponseBody() {
        return responseBody;
    }

    /**
     * Example: url "u?x=1" with param b=null gives "u?x=1&b=", the existing '?' choosing '&'; url
     * "u" with q="a b" gives "u?q=a+b" because values are form-encoded.
     */
    static String buildUrl(String url, Map<String, String> params) throws UnsupportedEncodingException {
        if (params == null || params.isEmpty()) {
            return url;
        }
        StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?');
        boolean first = true;
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!first) {
                sb.append('&');
            }
            first = false;
            sb.append(URLEncoder.encode(param.getKey(), "UTF-8")).append('=')
                    .append(URLEncoder.encode(param.getValue() == null ? "" : param.getValue(), "UTF-8"));
        }
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Reads in 4096-byte chunks until end of stream; the finally closes the stream in
            // every case.
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
