package com.sollavo.core.utils;

import android.text.format.DateUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Dates as the server sends them, and how long ago they were.
 */
public final class DateHelper {
    /**
     * No time zone in the pattern, so server times are read in the device's zone. Locale.US keeps
     * the digits the same on every device.
     */
    private static final String SERVER_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss";
    private static final String PLAYER_DATE_FORMAT = "dd/MM/yyyy";

    private DateHelper() {
    }

    public static Calendar calendar(String date) throws ParseException {
        Calendar calendar = Calendar.getInstance();
        // A new format on each call, since SimpleDateFormat is not safe to share between threads.
        // A string that does not match throws ParseException.
        calendar.setTime(new SimpleDateFormat(SERVER_DATE_FORMAT, Locale.US).parse(date));
        return calendar;
    }

    /**
     * "5 hours ago" and the like, or the fallback when the date is missing or older than
     * maxShowTime.
     */
    public static String relativeDate(Calendar date, long minResolution, int flags, long maxShowTime, String fallback) {
        long now = System.currentTimeMillis();
        // A date in the future gives a negative age, so it never falls back.
        if (date == null || now - date.getTimeInMillis() > maxShowTime) {
            return fallback;
        }
        return DateUtils.getRelativeTimeSpanString(date.getTimeInMillis(), now, minResolution, flags).toString();
    }

    /**
     * The date as the player shows it under a show, as "04/05/2024".
     */
    public static String getPlayerTime(Calendar date) {
        // Day first, then month.
        return new SimpleDateFormat(PLAYER_DATE_FORMAT, Locale.US).format(date.getTime());
    }
}
