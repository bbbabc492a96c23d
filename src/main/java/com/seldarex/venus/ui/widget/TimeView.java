package com.seldarex.venus.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Shows a server time (epoch seconds) relative to now: 刚刚, N分钟前, N小时前, N天前, and the
 * date once it is a week or more old.
 */
public class TimeView extends TextView {

    private static final long MINUTE = 60;
    private static final long HOUR = 60 * MINUTE;
    private static final long DAY = 24 * HOUR;

    public TimeView(Context context) {
        super(context);
    }

    public TimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A time ahead of the device clock counts as 刚刚.
     */
    public void setTimestamp(long seconds) {
        long elapsed = System.currentTimeMillis() / 1000 - seconds;
        String text;
        if (elapsed < MINUTE) {
            text = "刚刚";
        } else if (elapsed < HOUR) {
            text = elapsed / MINUTE + "分钟前";
        } else if (elapsed < DAY) {
            text = elapsed / HOUR + "小时前";
        } else if (elapsed < 7 * DAY) {
            text = elapsed / DAY + "天前";
        } else {
            text = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).format(new Date(seconds * 1000));
        }
        setText(text);
    }
}
