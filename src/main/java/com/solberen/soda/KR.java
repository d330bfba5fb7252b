package com.solberen.soda;

import android.app.Activity;

/**
 * Looks up the app's resource ids by name, as "type/name" (for example "layout/solberen_soda_container").
 */
public class KR {

    public static int get(String typeAndName) {
        Activity activity;
        try {
            activity = SolberenSession.getClientActivity();
        } catch (SolberenException e) {
            throw new IllegalStateException(e);
        }
        return activity.getResources().getIdentifier(typeAndName, null, activity.getPackageName());
    }
}
