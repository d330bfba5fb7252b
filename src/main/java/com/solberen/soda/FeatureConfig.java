/*
 * Fetches feature flags and tuning numbers from the server through WSKE and caches them in one
 * private SharedPreferences file. It then answers flag and number queries from that file, with
 * hard-coded fallbacks. getClientSettings and get each send a request whose success callback
 * writes only the fields present in the response, so an absent field keeps whatever was stored
 * before. Errors are only logged. The read methods isEnabled, getLong and getEmailOptInRule work
 * before any fetch has landed by falling back to defaults. Every access needs
 * SolberenSession.getClientActivity() to supply a context.
 */
package com.solberen.soda;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.solberen.soda.wske.WSKE;
import com.solberen.soda.wske.WSKECallback;
import com.solberen.wske.model.ConfigServerResponseResource;
import com.solberen.wske.model.SolberenAccountsConfig;
import com.solberen.wske.model.PlayerConfigResource;
import com.solberen.wske.model.SodaConfig;

public class FeatureConfig {

    public static final String TAG = FeatureConfig.class.getSimpleName();

    /*
     * Master switches, major app sections
     */
    public enum Feature {
        /**
         * Each constant's name() is its boolean key in the preferences file, so renaming a
         * constant leaves earlier stored values under the old key.
         */
        REWARDS_NOTIFICATIONS,
        REWARDS_FTE,
        REWARDS,
        MORE_GAMES,
        MAINTENANCE_MODE,
        MARKETING_EMAIL_COLLECTION,
        BIRTHDAY_COLLECTION
    }

    /**
     * Keys for stored long values; when a key is not stored, getLong returns that key's matching
     * _DEFAULT constant.
     */
    public static final String LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS = "EventRetryTimeoutMillis";
    public static final long LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS_DEFAULT = (long) 30e3; //=30,000
    public static final String LOYALTY_EVENT_RETRY_INTERVAL_MILLIS = "EventRetryIntervalMillis";
    public static final long LOYALTY_EVENT_RETRY_INTERVAL_MILLIS_DEFAULT = (long) 1e3; //=1,000

    public static final String WSKE_TIMEOUT_MILLIS = "WSKETimeoutMillis";
    public static final long WSKE_TIMEOUT_MILLIS_DEFAULT = (long) 20e3; //=20,000

    public static final String SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS = "TooYoungLockoutDays";
    public static final long SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS_DEFAULT = 10;

    /**
     * Receives System.currentTimeMillis() each time the get() success callback runs.
     */
    private static final String PREFS_UPDATED_KEY = "Updated";

    /**
     * Requests client-wide settings for the given activity and settings; stored values change only
     * when onSuccess runs, not when this method returns.
     */
    public static void getClientSettings(final Activity a, final Settings settings) {
        WSKE.getClientSettings(a, settings, new WSKECallback<ConfigServerResponseResource>() {

            public void onSuccess(ConfigServerResponseResource configResource) {

                SharedPreferences prefs;
                try {
                    // If the preferences file cannot be opened, the whole response is dropped and
                    // nothing is saved.
                    prefs = getFeaturePrefs();
                } catch (SolberenException e) {
                    Log.e(TAG, "could not getFeaturePrefs(): "
                            + e.getMessage());
                    return;
                }

                // Store all the values.
                SharedPreferences.Editor ed = prefs.edit();

                // Solberen Accounts Config
                final SolberenAccountsConfig accountsConfig = configResource.getSolberenConfig();
                // Each config block and each field in it may be missing; null leaves the stored
                // value as it was rather than resetting it.
                if (accountsConfig != null) {

                    // Store birthday collection.
                    if (accountsConfig.getAccountAskBirthday() != null) {
                        ed.putBoolean(Feature.BIRTHDAY_COLLECTION.name(),
                                accountsConfig.getAccountAskBirthday());
                        Log.d(TAG, "Set BIRTHDAY_COLLECTION: "
                                + accountsConfig.getAccountAskBirthday());
                    }

                    // Store too young lockout days.
                    if (accountsConfig.getAccountTooYoungLockoutDays() != null) {
                        ed.putLong(SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS,
                                accountsConfig.getAccountTooYoungLockoutDays());
                        Log.d(TAG, "Set SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS: "
                                + accountsConfig.getAccountTooYoungLockoutDays());
                    }
                }

                // Soda Config
                final SodaConfig sodaConfig = configResource.getSodaConfig();
                // All edits collected on ed are committed together by the apply() below; apply
                // writes memory at once and disk in the background.
                if (sodaConfig != null) {

                    // Store timeout for requests.
                    if (sodaConfig.getHttpRequestTimeout() != null) {
                        ed.putLong(WSKE_TIMEOUT_MILLIS,
                                sodaConfig.getHttpRequestTimeout());
                        Log.d(TAG, "Set WSKE_TIMEOUT_MILLIS: "
                                + sodaConfig.getHttpRequestTimeout());
                    }
                }

                // This closes out our shared prefs with all the values.
                ed.apply();
            }

            // Only the code and description are logged; the throwable is discarded.
            public void onError(String description, Throwable t, int errorCode) {
                Log.d(TAG, "Could not getClientSettings(): " + errorCode + " = " + description);
            }
        });
    }

    /**
     * Calls WSKE get() and sets the values in preferences using the {@link WSKECallback
     * success callback} which ensures the request succeeded (success == true).
     *
     * @throws SolberenException
     */
    public static void get() throws SolberenException {
        // Activity, settings and player id are read from SolberenSession at call time, so the
        // session must be set up first.
        WSKE.getFeatureConfig(SolberenSession.getClientActivity(), SolberenSession.getSettings(),
                new WSKECallback<PlayerConfigResource>() {

                    public void onSuccess(final PlayerConfigResource playerConfig) {

                        SharedPreferences prefs;
                        try {
                            prefs = getFeaturePrefs();
                        } catch (SolberenException e) {
                            Log.e(TAG, "could not getFeaturePrefs(): "
                                    + e.getMessage());
                            return;
                        }

                        // Store all the values.
                        SharedPreferences.Editor ed = prefs.edit();

                        // Each flag is written only when the server sent it; otherwise the earlier
                        // value, or the default if none was ever stored, stays in effect.
                        if (playerConfig.getMoreGamesMenu() != null) {
                            ed.putBoolean(Feature.MORE_GAMES.name(), playerConfig
                                    .getMoreGamesMenu());
                            Log.d(TAG, "Set MORE_GAMES: "
                                    + playerConfig.getMoreGamesMenu());
                        }
                        if (playerConfig.getRewardsMenu() != null) {
                            ed.putBoolean(Feature.REWARDS.name(), playerConfig
                                    .getRewardsMenu());
                            Log.d(TAG, "Set REWARDS: "
                                    + playerConfig.getRewardsMenu());
                        }
                        if (playerConfig.getRewardsFTE() != null) {
                            ed.putBoolean(Feature.REWARDS_FTE.name(), playerConfig
                                    .getRewardsFTE());
                            Log.d(TAG, "Set REWARDS_FTE: "
                                    + playerConfig.getRewardsFTE());
                        }
                        if (playerConfig.getRewardsNotifications() != null) {
                            ed.putBoolean(Feature.REWARDS_NOTIFICATIONS.name(), playerConfig
                                    .getRewardsNotifications());
                            Log.d(TAG, "Set REWARDS_NOTIFICATIONS: "
                                    + playerConfig.getRewardsNotifications());
                        }
                        if (playerConfig.getLoyaltyEventRetryInterval() != null) {
                            ed.putLong(LOYALTY_EVENT_RETRY_INTERVAL_MILLIS, playerConfig
                                    .getLoyaltyEventRetryInterval());
                            Log.d(TAG, "Set EVENT_RETRY_INTERVAL: "
                                    + playerConfig.getLoyaltyEventRetryInterval());
                        }
                        if (playerConfig.getLoyaltyEventRetryTimeout() != null) {
                            ed.putLong(LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS, playerConfig
                                    .getLoyaltyEventRetryTimeout());
                            Log.d(TAG, "Set EVENT_RETRY_TIMEOUT: "
                                    + playerConfig.getLoyaltyEventRetryTimeout());
                        }
                        // The timestamp is written on every successful response, even one that
                        // sets no other field.
                        ed.putLong(PREFS_UPDATED_KEY, System.currentTimeMillis());

						/* Minor features (limited exposure, e.g. dialogs) */
                        if (playerConfig.getMaintenanceMode() != null) {
                            ed.putBoolean(Feature.MAINTENANCE_MODE.name(),
                                    playerConfig.getMaintenanceMode());
                            Log.d(TAG, "Set MAINTENANCE_MODE: "
                                    + playerConfig.getMaintenanceMode());
                        }

                        /* Signup Marketing Email Collection */
                        if (playerConfig.getMarketingOptDefault() != null) {
                            // Collection is on only if the default rule names one of the three
                            // EmailOptInRule constants and marketingOpt equals "none". Example:
                            // CHECKED with "none" gives true. CHECKED with a null opt gives false,
                            // because "none".equals(null) is false. An unrecognised rule gives
                            // false whatever the opt.
                            boolean isCollectionEnabled = false;
                            // The raw rule string is stored even when it matches no constant;
                            // getEmailOptInRule then reads it as UNCHECKED.
                            final String rule = playerConfig.getMarketingOptDefault();
                            if (EmailOptInRule.CHECKED.name().equals(rule) ||
                                    EmailOptInRule.UNCHECKED.name().equals(rule) ||
                                    EmailOptInRule.NEEDNOTASK.name().equals(rule)) {
                                isCollectionEnabled = true;
                            }
                            final String optSetting = playerConfig.getMarketingOpt();
                            if (!"none".equals(optSetting)) {
                                isCollectionEnabled = false;
                            }
                            ed.putBoolean(Feature.MARKETING_EMAIL_COLLECTION.name(),
                                    isCollectionEnabled);
                            Log.d(TAG, "set MARKETING_EMAIL_COLLECTION: "
                                    + isCollectionEnabled);

                            // Store the resulting rule.
                            ed.putString("marketingOptDefault", rule);
                            Log.d(TAG, "set marketingOptDefault: " + rule);
                        }

                        // This closes out our shared prefs with all the values.
                        ed.apply();
                    }

                    public void onError(String description, Throwable t, int errorCode) {
                        // Unlike the settings error handler, this one logs the throwable and not
                        // the error code.
                        Log.d(TAG, "Could not getFeatureConfig(): " + description, t);
                    }
                }, SolberenSession.getPlayerId());
    }

    /**
     * Returns the stored long for key, or getLongDefault(key) when the preferences cannot be
     * opened or the key is absent. Unknown keys fall back to 0. A key stored with another type
     * makes SharedPreferences.getLong throw ClassCastException.
     */
    public static long getLong(String key) {
        SharedPreferences prefs;
        try {
            prefs = getFeaturePrefs();
        } catch (SolberenException e) {
            return getLongDefault(key);
        }
        long value = prefs.getLong(key, getLongDefault(key));
        // key is changed only to build the log text, after value was already read with the
        // original key.
        if (!prefs.contains(key)) key += " not set, default value ";
        Log.d(TAG, key + " = " + value);
        return value;
    }

    /**
     * Whether a feature is enabled, from the stored config or its default.
     */
    static boolean isEnabled(Feature feature) {
        // Returns false for the four listed features on unsupported Android versions, and for
        // every feature when the preferences cannot be opened.
        boolean value = false;

        // REWARDS_FTE, MARKETING_EMAIL_COLLECTION and BIRTHDAY_COLLECTION skip this cutoff and are
        // still read from the preferences.
        if (!isAndroidVersionSupported()) {
            /*
             * Major sections are always off on unsupported Android versions.
             */
            switch (feature) {
                case MORE_GAMES:
                case REWARDS:
                case MAINTENANCE_MODE:
                case REWARDS_NOTIFICATIONS:
                    return value;
                default:
                    break;
            }
        }

        SharedPreferences prefs;
        try {
            prefs = getFeaturePrefs();
        } catch (SolberenException e) {
            return value;
        }

        // Every default from isEnabledByDefault is false, so a flag the server never sent reads as
        // off.
        value = prefs.getBoolean(feature.name(), isEnabledByDefault(feature));
        String key = feature.name();
        if (!prefs.contains(feature.name())) key += " not set, default value ";
        Log.d(TAG, key + " = " + value);

        return value;
    }

    /**
     * Soda may be cached from a user log in session, however not all Android
     * versions are supported for Soda functionality.
     */
    private static boolean isAndroidVersionSupported() {
        // The exact release string "2.3.3" is rejected first, and then any SDK level at or below
        // GINGERBREAD (9). For example, SDK 10 passes unless its release string is "2.3.3".
        if ("2.3.3".equals(Build.VERSION.RELEASE)) {
            Log.w(TAG, "Android Release Version " + Build.VERSION.RELEASE + " is not supported.");
            return false;
        } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD) {
            Log.w(TAG, "Android SDK Version " + Build.VERSION.SDK_INT + " is not supported.");
            return false;
        }

        return true;
    }

    /**
     * All reads and writes in this class use this one file, Utility.PREFS_NAME plus "Features".
     * Any SolberenException comes from SolberenSession.getClientActivity().
     */
    private static SharedPreferences getFeaturePrefs() throws SolberenException {
        final Context c = SolberenSession.getClientActivity();
        return c.getSharedPreferences(Utility.PREFS_NAME + "Features", Context.MODE_PRIVATE);
    }

    /**
     * Sensible default values when we don't have WSKE yet;
     * only used if PlayerConfigResource does not include value
     */
    private static boolean isEnabledByDefault(Feature feature) {
        // Every branch returns false, so each feature stays off until stored preferences turn it
        // on.
        switch (feature) {
            case MAINTENANCE_MODE:
                return false;
            case MARKETING_EMAIL_COLLECTION:
                return false;  // now driven by the server
            case BIRTHDAY_COLLECTION:
                return false;  // now driven by the server
            default:
                return false;
        }
    }

    private static long getLongDefault(String key) {
        // Only the four known long keys have defaults; any other key, including the update
        // timestamp key, gets 0.
        if (LOYALTY_EVENT_RETRY_INTERVAL_MILLIS.equals(key))
            return LOYALTY_EVENT_RETRY_INTERVAL_MILLIS_DEFAULT;
        else if (LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS.equals(key))
            return LOYALTY_EVENT_RETRY_TIMEOUT_MILLIS_DEFAULT;
        else if (SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS.equals(key)) {
            return SOLBEREN_ACCOUNT_TOO_YOUNG_LOCKOUT_DAYS_DEFAULT;
        } else if (WSKE_TIMEOUT_MILLIS.equals(key)) {
            return WSKE_TIMEOUT_MILLIS_DEFAULT;
        } else return 0;
    }

    /**
     * Constant names must match the stored rule strings exactly, because get() compares them with
     * name() and getEmailOptInRule parses them with valueOf.
     */
    public enum EmailOptInRule {NEEDNOTASK, CHECKED, UNCHECKED}

    /**
     * Gets the email opt in rule.
     *
     * @return the rule to use.
     */
    public static EmailOptInRule getEmailOptInRule() {

        // Get the preferences.
        final SharedPreferences prefs;
        try {
            prefs = getFeaturePrefs();
        } catch (SolberenException e) {
            // Default to unchecked if we cannot read from prefs.
            return EmailOptInRule.UNCHECKED;
        }

        // Determine the rule.
        final String rule = prefs.getString("marketingOptDefault",
                EmailOptInRule.UNCHECKED.name());
        // UNCHECKED results when the preferences are unreadable, the rule was never stored, or the
        // stored string names no constant. For example, a lower-case "checked" fails valueOf and
        // yields UNCHECKED.
        EmailOptInRule decided;
        try {
            decided = EmailOptInRule.valueOf(rule);
        } catch (IllegalArgumentException e) {
            decided = EmailOptInRule.UNCHECKED;
        } catch (NullPointerException e) {
            decided = EmailOptInRule.UNCHECKED;
        }

        // Return the final rule.
        return decided;
    }
}
