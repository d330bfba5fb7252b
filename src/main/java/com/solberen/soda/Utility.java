package com.solberen.soda;

import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.URLSpan;
import android.util.Patterns;

public class Utility {

    /**
     * Name of the client activity's preference file that the Soda code keeps its values in.
     */
    public static final String PREFS_NAME = "SolberenSoda";

    public static boolean isValidEmail(String email) {
        return email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    /**
     * Turns the HTML into text whose links stay clickable but are drawn without an underline.
     */
    public static Spannable stripUnderlines(String html) {
        Spannable text = new SpannableString(Html.fromHtml(html));
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            int start = text.getSpanStart(span);
            int end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new URLSpan(span.getURL()) {
                @Override
                public void updateDrawState(TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                }
            }, start, end, 0);
        }
        return text;
    }
}
