package com.solberen.soda;

import android.content.Context;
import android.util.Log;

/**
 * Screen and event hits of the account screens. No analytics service is reachable, so each hit is
 * written to the log.
 */
public class Analytics {

    static final String TAG = Analytics.class.getSimpleName();

    public static void sendScreen(String screenName, Context context) {
        Log.i(TAG, "screen: " + screenName);
    }

    public static void sendEvent(String category, String action, String label, Context context) {
        Log.i(TAG, "event: " + category + " / " + action + " / " + label);
    }
}
