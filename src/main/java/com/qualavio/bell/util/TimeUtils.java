package com.qualavio.bell.util;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class TimeUtils {

    /**
     * The text is a real date and time written exactly as yyyy-MM-dd HH:mm:ss.
     */
    public static boolean isValidTime(String time) {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        return format.parse(time, position) != null && position.getIndex() == time.length();
    }
}
