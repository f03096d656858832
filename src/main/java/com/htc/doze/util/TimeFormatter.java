/*
 * Formats epoch milliseconds in the default zone as "HH:mm" when the user's 24-hour setting is on,
 * and as "h:mmaa" otherwise: 13:05 gives "13:05" or "1:05PM".
 */
package com.htc.doze.util;

import android.app.Activity;

import java.util.Calendar;

public class TimeFormatter {
    public static String format(long timeInMillis, Activity activity) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        return android.text.format.DateFormat.is24HourFormat(activity) ? (String) android.text.format.DateFormat.format("HH:mm", calendar) : (String) android.text.format.DateFormat.format("h:mmaa", calendar);
    }
}
