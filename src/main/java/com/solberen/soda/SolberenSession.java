/*
 * Static account session: start stores the activity, settings, player id and callback, then asks
 * FeatureConfig for the client settings and the player's config. Until start has set a non-null
 * value, each getter throws SolberenException. The auth token and email are read and written
 * through the activity's private preferences. Both UI entry points start AccountActivity for a
 * result with ACCOUNT_REQUEST_CODE, so the answer comes back through the client activity's
 * onActivityResult.
 */
package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.WindowManager;

/**
 * The Solberen account session around the game's activity. The auth token and email are kept in
 * the client activity's {@link Utility#PREFS_NAME} preferences, so a stored token outlives a restart.
 */
public class SolberenSession {

    public enum SolberenAccountView {
        LOG_IN
    }

    /**
     * Request code of the account screens started from the client activity.
     */
    public static final int ACCOUNT_REQUEST_CODE = 1;

    private static final String AUTH_TOKEN_KEY = "AuthToken";
    private static final String EMAIL_ADDR_KEY = "EmailAddr";

    /**
     * All state is static, so there is one session per process, and a second start replaces every
     * value.
     */
    private static Activity clientActivity;
    private static Settings settings;
    private static String playerId;
    private static SodaCallback callback;
    private static String unAuthEmailAddr;

    /**
     * Starts the session and fetches the client settings and the player's feature config.
     */
    public static void start(Activity activity, Settings sodaSettings, String player, SodaCallback sodaCallback)
            throws SolberenException {
        clientActivity = activity;
        settings = sodaSettings;
        playerId = player;
        callback = sodaCallback;
        // Reset on each start, so getUnAuthEmailAddr returns null until setUnAuthEmailAddr runs in
        // the new session.
        unAuthEmailAddr = null;
        // The fields are set before these calls, so anything they read through the session getters
        // already sees the new session.
        FeatureConfig.getClientSettings(activity, sodaSettings);
        FeatureConfig.get();
    }

    public static Activity getClientActivity() throws SolberenException {
        return notStarted(clientActivity);
    }

    public static Settings getSettings() throws SolberenException {
        return notStarted(settings);
    }

    public static String getPlayerId() throws SolberenException {
        return notStarted(playerId);
    }

    public static SodaCallback getCallback() throws SolberenException {
        return notStarted(callback);
    }

    /**
     * Also throws after start if start was given null for that value, for example a null player
     * id.
     */
    private static <T> T notStarted(T value) throws SolberenException {
        if (value == null) {
            throw new SolberenException("The Solberen session was not started");
        }
        return value;
    }

    /**
     * Null until start has set an activity; the readers then return null and store drops the
     * write.
     */
    private static SharedPreferences getPrefs() {
        return clientActivity == null ? null
                : clientActivity.getSharedPreferences(Utility.PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static String getStored(String key) {
        SharedPreferences prefs = getPrefs();
        return prefs == null ? null : prefs.getString(key, null);
    }

    private static void store(String key, String value) {
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // apply updates the in-memory values at once and writes to disk later, so an immediate
            // getStored sees the new value. putString with null removes the key, so
            // setSolberenAuthToken(null) makes isSolberenAccountLoggedIn false.
            prefs.edit().putString(key, value).apply();
        }
    }

    public static String getSolberenAuthToken() {
        return getStored(AUTH_TOKEN_KEY);
    }

    public static void setSolberenAuthToken(String authToken) {
        store(AUTH_TOKEN_KEY, authToken);
    }

    public static String getEmailAddr() {
        return getStored(EMAIL_ADDR_KEY);
    }

    public static void setEmailAddr(String emailAddr) {
        store(EMAIL_ADDR_KEY, emailAddr);
    }

    public static String getUnAuthEmailAddr() {
        return unAuthEmailAddr;
    }

    public static void setUnAuthEmailAddr(String emailAddr) {
        unAuthEmailAddr = emailAddr;
    }

    /**
     * True only when a token is stored; the server has not checked it here, and the result is
     * false before start.
     */
    public static boolean isSolberenAccountLoggedIn() {
        return getSolberenAuthToken() != null;
    }

    public static boolean isClientFullscreen() {
        return clientActivity != null && (clientActivity.getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * Throws SolberenException before start. The enum value goes in as a Serializable extra, and
     * the result returns with request code 1.
     */
    public static void showSolberenAccountUI(SolberenAccountView view) throws SolberenException {
        Activity activity = getClientActivity();
        Intent intent = new Intent(activity, AccountActivity.class);
        intent.putExtra(AccountActivity.FIRST_SCREEN_EXTRA_KEY, view);
        activity.startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
    }

    /**
     * With a stored token, checks it on the retry screen; without one, shows the account UI.
     */
    public static void solberenAccountLogin(SolberenAccountView view) throws SolberenException {
        // Checks the session first, so it throws before start even if a token is stored. With
        // token "abc" stored, the view argument is ignored and the intent carries SCREEN_EXTRA_KEY
        // = VALIDATE_ACCOUNT_RETRY and "TOKEN" = "abc".
        Activity activity = getClientActivity();
        String authToken = getSolberenAuthToken();
        if (authToken == null) {
            showSolberenAccountUI(view);
            return;
        }
        Intent intent = new Intent(activity, AccountActivity.class);
        intent.putExtra(AccountActivity.SCREEN_EXTRA_KEY, AccountActivity.Screen.VALIDATE_ACCOUNT_RETRY);
        intent.putExtra("TOKEN", authToken);
        activity.startActivityForResult(intent, ACCOUNT_REQUEST_CODE);
    }
}
