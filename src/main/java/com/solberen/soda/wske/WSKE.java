/*
 * Each public call builds a path and, for POST, a JSON body from an insertion-ordered map, then
 * hands both to request. request reads the timeout, starts a thread named "WSKE " plus the path
 * that sleeps and then calls exchange. The thread then posts one Runnable to the main looper:
 * onSuccess with the body parsed by Gson for a 2xx status, onError with the server's errorCode and
 * description for other statuses, or onError with NO_SERVER_ERROR_CODE when any step throws.
 */
package com.solberen.soda.wske;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;
import com.solberen.soda.FeatureConfig;
import com.solberen.soda.Settings;
import com.solberen.wske.model.ConfigServerResponseResource;
import com.solberen.wske.model.PlayerConfigResource;
import com.solberen.wske.model.SolberenAccountFindResponseResource;
import com.solberen.wske.model.SolberenAccountLoginResponseResource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Client of the Solberen web services: JSON over HTTP to the server that {@link Settings} names.
 * Each call runs off the main thread and answers its callback on the main looper.
 */
public class WSKE {

    static final String TAG = WSKE.class.getSimpleName();

    /**
     * Error code when no answer came from the server; no screen maps it.
     */
    public static final int NO_SERVER_ERROR_CODE = -1;

    /**
     * One instance shared by all request threads; Gson instances are thread-safe.
     */
    private static final Gson gson = new Gson();

    /**
     * The body of the server's error answers.
     */
    static class ErrorResource {
        /**
         * Filled by Gson from the JSON fields of the same names; a missing errorCode stays 0.
         */
        int errorCode;
        String description;
    }

    public static void getClientSettings(Context context, Settings settings,
            WSKECallback<ConfigServerResponseResource> callback) {
        // A null body makes this a GET, and 0 means no wait before sending.
        request(settings, "config/client", null, 0, ConfigServerResponseResource.class, callback);
    }

    public static void getFeatureConfig(Context context, Settings settings,
            WSKECallback<PlayerConfigResource> callback, String playerId) {
        // Uri.encode keeps the id from breaking the query; "player 1" is sent as "player%201".
        request(settings, "config/player?playerId=" + Uri.encode(playerId), null, 0,
                PlayerConfigResource.class, callback);
    }

    public static void solberenAccountLogin(Context context, Settings settings, String email, String password,
            String playerId, WSKECallback<SolberenAccountLoginResponseResource> callback) {
        // LinkedHashMap keeps insertion order, so the JSON fields come out as email, password,
        // playerId.
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("email", email);
        body.put("password", password);
        body.put("playerId", playerId);
        request(settings, "accounts/login", body, 0, SolberenAccountLoginResponseResource.class, callback);
    }

    public static void solberenAccountCreate(Context context, Settings settings, String email, String password,
            String emailOpt, String birthday, String playerId,
            WSKECallback<SolberenAccountLoginResponseResource> callback) {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("email", email);
        body.put("password", password);
        body.put("emailOpt", emailOpt);
        body.put("birthday", birthday);
        body.put("playerId", playerId);
        request(settings, "accounts/create", body, 0, SolberenAccountLoginResponseResource.class, callback);
    }

    /**
     * Waits millis2Sleep, then asks the server for the account that the token belongs to.
     */
    public static void solberenAccountGetMe(Context context, Settings settings, String authToken, long millis2Sleep,
            WSKECallback<SolberenAccountFindResponseResource> callback) {
        Map<String, String> body = new LinkedHashMap<String, String>();
        body.put("authToken", authToken);
        request(settings, "accounts/me", body, millis2Sleep, SolberenAccountFindResponseResource.class, callback);
    }

    /**
     * GET when body is null, else POST of the body as JSON.
     */
    private static <T> void request(final Settings settings, final String path, final Map<String, String> body,
            final long millis2Sleep, final Class<T> type, final WSKECallback<T> callback) {
        // Read once on the calling thread and used for both the connect and the read timeout;
        // HttpURLConnection treats 0 as no timeout.
        final int timeout = (int) FeatureConfig.getLong(FeatureConfig.WSKE_TIMEOUT_MILLIS);
        // Bound to the main looper whichever thread calls, so callbacks always run on the main
        // thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                Runnable answer;
                try {
                    // A delay of 0 returns at once; a negative one throws
                    // IllegalArgumentException, which the catch below reports as onError.
                    Thread.sleep(millis2Sleep);
                    answer = exchange(settings, path, body, timeout, type, callback);
                } catch (Exception e) {
                    Log.d(TAG, path + " failed: " + e);
                    answer = error(callback, String.valueOf(e.getMessage()), e, NO_SERVER_ERROR_CODE);
                }
                // Posted exactly once per request, whether the exchange succeeded or failed.
                mainHandler.post(answer);
            }
        }, "WSKE " + path).start();
    }

    private static <T> Runnable exchange(Settings settings, String path, Map<String, String> body, int timeout,
            Class<T> type, final WSKECallback<T> callback) throws IOException {
        String base = settings.getServerUrl();
        // A base ending in "/api/" with path "config/client" gives ".../api/config/client"; a base
        // ending in "/api" gets the slash inserted, so no slash is doubled or missing.
        URL url = new URL(base.endsWith("/") ? base + path : base + "/" + path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            if (body != null) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                OutputStream out = connection.getOutputStream();
                out.write(gson.toJson(body).getBytes(StandardCharsets.UTF_8));
                // The body must be written and closed before getResponseCode, which sends the
                // request and waits for the status.
                out.close();
            }
            int status = connection.getResponseCode();
            // Any status from 200 to 299 counts as success, since 204 / 100 is 2; the result is
            // parsed here, off the main thread.
            if (status / 100 == 2) {
                final T result = gson.fromJson(read(connection.getInputStream()), type);
                return new Runnable() {
                    @Override
                    public void run() {
                        callback.onSuccess(result);
                    }
                };
            }
            ErrorResource error = gson.fromJson(read(connection.getErrorStream()), ErrorResource.class);
            // read gives "" when there is no error stream, and Gson parses an empty document to
            // null. Such a status is thrown as an IOException and reported with
            // NO_SERVER_ERROR_CODE.
            if (error == null) {
                throw new IOException("HTTP " + status + " without an error body");
            }
            // Status 400 with body {"errorCode":12,"description":"bad"} becomes onError("bad",
            // IOException "HTTP 400: 12 bad", 12).
            return error(callback, error.description,
                    new IOException("HTTP " + status + ": " + error.errorCode + " " + error.description),
                    error.errorCode);
        } finally {
            // Runs on success, error answer and exception alike, so each connection is released.
            connection.disconnect();
        }
    }

    /**
     * Wraps onError in a Runnable so it is delivered on the main looper, not on the request
     * thread.
     */
    private static <T> Runnable error(final WSKECallback<T> callback, final String description, final Throwable t,
            final int errorCode) {
        return new Runnable() {
            @Override
            public void run() {
                callback.onError(description, t, errorCode);
            }
        };
    }

    /**
     * Bytes are gathered in 4096-byte chunks and decoded as UTF-8 only at the end, so a multi-byte
     * character split across two chunks still decodes whole. The stream is closed even when a read
     * fails.
     */
    private static String read(InputStream in) throws IOException {
        if (in == null) {
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                bytes.write(buffer, 0, n);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }
}
