/*
 * Blocking HTTP helpers that return the full response body decoded as UTF-8. Each connect and each
 * read waits at most 30 s. post first writes a JSON object as the UTF-8 request body. Both get and
 * post end in readBody, which disconnects whether reading succeeds or throws.
 */
package com.norromex.hsraz;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class UrlHttps {
    private static final int TIMEOUT_MS = 30000;

    public static String get(String urlString) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        return readBody(connection);
    }

    public static String post(String urlString, JSONObject json) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestMethod("POST");
        // Must be set before getOutputStream, which otherwise throws ProtocolException.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        // Closing the stream finishes the request body before readBody asks for the response.
        try (OutputStream out = connection.getOutputStream()) {
            out.write(json.toString().getBytes("UTF-8"));
        }
        return readBody(connection);
    }

    private static String readBody(HttpURLConnection connection) throws IOException {
        // HttpURLConnection throws IOException here for error statuses such as 404 or 500. Callers
        // therefore get failures as exceptions and never see the error body.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                body.write(buffer, 0, len);
            }
            // Decoding only after every chunk is collected keeps a multibyte character that is
            // split across two 4096-byte reads intact.
            return body.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }
}
