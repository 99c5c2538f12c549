package com.jalvazo.httpclient;

import android.util.Log;

import com.jalvazo.logger.LogSessions;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking calls to the project's server (form POSTs to /token and /post); run them off the main
 * thread. The HTTP status of the last call is kept for getLastStatusCode().
 */
public class JalvazoConnection {
    private static final String TAG = "JalvazoConnection";

    private static volatile int m_LastStatusCode = 0;

    public static int getLastStatusCode() {
        return m_LastStatusCode;
    }

    /**
     * Returns the token the server issues for this account, or null when it refuses or cannot be
     * reached.
     */
    public static String getUserToken(String user, String pass, boolean women) {
        try {
            String body = "mail=" + CamaliotHttpClient.encode(user)
                    + "&password=" + CamaliotHttpClient.encode(pass)
                    + "&women=" + women;
            String token = postForm("/token", body);
            return (token != null) ? token.trim() : null;
        } catch (IOException e) {
            Log.e(TAG, "token request failed: " + e);
            m_LastStatusCode = CamaliotHttpClient.NoResponse;
            return null;
        }
    }

    /**
     * Posts a log's measurement count and location under the token; true when the server
     * accepts it.
     */
    public static boolean postLog(String token, int count, LogSessions.Location location, boolean women) {
        try {
            String body = "token=" + CamaliotHttpClient.encode(token)
                    + "&count=" + count
                    + "&lat=" + location.Latitude
                    + "&lon=" + location.Longitude
                    + "&women=" + women;
            postForm("/post", body);
            return m_LastStatusCode == HttpURLConnection.HTTP_OK;
        } catch (IOException e) {
            Log.e(TAG, "post failed: " + e);
            m_LastStatusCode = CamaliotHttpClient.NoResponse;
            return false;
        }
    }

    // sets m_LastStatusCode; returns the response body of a 200 answer, else null
    private static String postForm(String path, String body) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(CamaliotHttpClient.getServerUrl() + path).openConnection();
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            conn.setFixedLengthStreamingMode(bytes.length);
            try (OutputStream out = conn.getOutputStream()) {
                out.write(bytes);
            }
            m_LastStatusCode = conn.getResponseCode();
            Log.i(TAG, path + ": " + m_LastStatusCode);
            if (m_LastStatusCode != HttpURLConnection.HTTP_OK)
                return null;
            ByteArrayOutputStream result = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) > 0)
                    result.write(buffer, 0, n);
            }
            return result.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
