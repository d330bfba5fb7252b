package com.solberen.soda;

import android.content.Context;
import android.widget.TextView;

import java.util.Map;

/**
 * Texts of the account screens: the string resource named by the key, with each {name} placeholder
 * filled from the substitution map.
 */
public class Xlate {

    public static String getTranslation(String key, Context context) {
        return getTranslation(key, context, null);
    }

    public static String getTranslation(String key, Context context, Map<String, String> substitutionMap) {
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        String text = id == 0 ? key : context.getString(id);
        if (substitutionMap != null) {
            for (Map.Entry<String, String> entry : substitutionMap.entrySet()) {
                text = text.replace("{" + entry.getKey() + "}", entry.getValue());
            }
        }
        return text;
    }

    public static void setTextAndContentDescription(TextView view, String key, Context context) {
        String text = getTranslation(key, context);
        view.setText(text);
        view.setContentDescription(text);
    }
}
