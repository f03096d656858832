/*
 * Holds the content URI of a clock provider's timezone table; BaseColumns adds the standard _ID
 * and _COUNT column names.
 */
package com.htc.doze.clock;

import android.net.Uri;
import android.provider.BaseColumns;

public class AlarmClockContract {

    public static class Timezone implements BaseColumns {
        public static final Uri CONTENT_URI = Uri.parse("content://com.htc.android.alarmclock/timezone");

        public Timezone() {
        }
    }

}
