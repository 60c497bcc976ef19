package com.cylara.mobiaudit.util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date formatting for stored timestamps and for dates shown to the user.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * Machine-readable UTC timestamp, "yyyy-MM-dd HH:mm:ss" (the form SQLite's own date functions
     * use), as stored in the geo tracking table. Null gives null.
     */
    public static String formatTimestamp(Date date) {
        if (date == null) {
            return null;
        }
        // A new formatter per call, because SimpleDateFormat is not thread-safe and location
        // logging runs on several threads.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC keeps stored timestamps comparable whatever the device's zone. Locale.US keeps the
        // digits ASCII under any device locale.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(date);
    }

    /**
     * A date for messages to the user, in the device's locale and time zone (medium style, for
     * example "Jan 5, 2024"). Null gives "".
     */
    public static String formatDate(Date date) {
        if (date == null) {
            return "";
        }
        // The default locale is read on every call, so a locale change shows at once.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, Locale.getDefault()).format(date);
    }
}
