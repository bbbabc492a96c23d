/*
 * Builds styled SpannableStrings for labelled and highlighted text, and formats integer ratios as
 * locale percentages.
 */
package com.seldarex.venus.util;

import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;

import java.text.NumberFormat;

public class SpanUtils {
    /**
     * build a link text: the colored, clickable title followed by ": " and the content
     */
    public static SpannableString buildColoredLinkText(String title, int linkColor, String content, final OnSpanClickListener listener, final String value) {
        SpannableString spannable = new SpannableString(title + ": " + content);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(linkColor);
        // The color and click spans cover the title plus the colon, from 0 to title.length()+1;
        // for "Ann: hi" that is "Ann:", while the space and the content stay plain.
        spannable.setSpan(colorSpan, 0, title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannable.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                // Hands back the caller's value rather than the displayed text, so one listener
                // can serve many spans.
                listener.onSpanClick(value);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                // Draws with the paint's own linkColor and removes the underline, so the clickable
                // part doesn't look like a default link.
                ds.setColor(ds.linkColor);
                ds.setUnderlineText(false);
            }
        }, 0, title.length() + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }

    /**
     * build the highlight follow text
     */
    public static SpannableString buildHighlightText(String username, String suffix, int color) {
        SpannableString spannable = new SpannableString(username + " @ " + suffix);
        ForegroundColorSpan colorSpan = new ForegroundColorSpan(color);
        // Colors only the " @ " separator, the three characters after the username; for "bob @ x"
        // that covers indexes 3 to 6.
        spannable.setSpan(colorSpan, username.length(), username.length() + 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannable;
    }


    /**
     * format a percentage
     */
    public static String formatPercent(int numerator, int denominator) {
        // With no minimum fraction digits and the default maximum, 1 of 3 formats as 33% in a
        // typical locale.
        NumberFormat numberFormat = NumberFormat.getPercentInstance();
        numberFormat.setMinimumFractionDigits(0);
        return numberFormat.format(ratio(numerator, denominator));
    }

    /**
     * compute the ratio
     */
    public static double ratio(int numerator, int denominator) {
        // Multiplying by 1.0 avoids integer division; a zero denominator gives Infinity or NaN
        // instead of an exception.
        return (1.0 * numerator) / (1.0 * denominator);
    }

    public interface OnSpanClickListener {
        void onSpanClick(String value);
    }
}
