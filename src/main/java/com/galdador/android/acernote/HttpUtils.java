/*
 * Performs one blocking HTTP GET or POST with optional headers and body, and returns the whole
 * response body buffered in memory. It returns null on a non-2xx code or an I/O failure. The
 * response code is left in a shared static field that is reset at the start of every request, so a
 * caller reads it right after its own call. Overlapping calls overwrite each other's value.
 */
package com.galdador.android.acernote;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Blocking HTTP requests for the referral jobs; call them off the main thread.
 */
public class HttpUtils {
    private static final String TAG = "HttpUtils";
    private static final int SOCKET_TIMEOUT_MS = 15000;

    public static final int METHOD_GET = 0;
    public static final int METHOD_POST = 1;

    /**
     * Response code of the last request, or -1 when it got no response.
     */
    public static int lastResponseCode = -1;

    /**
     * Returns the response body, or null when the request fails or the answer is not 2xx. headers,
     * contentType and content may be null; content is sent as the request body.
     */
    public static ByteArrayOutputStream httpRequest(int method, URL url,
            Map<String, String> headers, String contentType, byte[] content) {
        HttpURLConnection urlConnection = null;
        lastResponseCode = -1;
        try {
            // openConnection does not connect yet, so the timeouts, method and headers must all be
            // set before the body is written or the response is read.
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.setConnectTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setReadTimeout(SOCKET_TIMEOUT_MS);
            urlConnection.setUseCaches(false);
            urlConnection.setRequestMethod(method == METHOD_POST ? "POST" : "GET");
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    urlConnection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            if (contentType != null) {
                urlConnection.setRequestProperty("Content-Type", contentType);
            }
            if (content != null) {
                urlConnection.setDoOutput(true);
                // Fixed-length streaming sends the body with a Content-Length header instead of
                // buffering it first, so the length must equal the bytes written.
                urlConnection.setFixedLengthStreamingMode(content.length);
                OutputStream out = urlConnection.getOutputStream();
                out.write(content);
                out.close();
            }

            // Reading the code completes the request. An exception here or earlier leaves
            // lastResponseCode at -1.
            lastResponseCode = urlConnection.getResponseCode();
            if (lastResponseCode < 200 || lastResponseCode > 299) {
                Log.d(TAG, "response code: " + lastResponseCode);
                return null;
            }

            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = urlConnection.getInputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            in.close();
            return body;
        } catch (IOException e) {
            Log.w(TAG, "request failed: " + e);
            return null;
        } finally {
            // Runs on every exit path, including the early null returns, so the connection is
            // always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }
}
