package com.htc.doze;

import com.htc.doze.util.DozeSettings;

import java.util.Calendar;

/**
 * The always-on sleep schedule that the settings screen stores: with the schedule on, the clock
 * shows from the start to the end time (their hour and minute only) on the chosen days, and
 * sleeps otherwise.
 */
public class DozeTimeTracker {

    private final DozeSettings settings;
    String reason = "";
    private long nextTimeToTimeTick;

    public DozeTimeTracker(DozeSettings settings) {
        this.settings = settings;
    }

    /**
     * Also sets reason and the next tick time. A window whose end comes before its start runs
     * past midnight, and its part after midnight belongs to the day it started on.
     */
    public boolean isSleepTime() {
        Calendar now = Calendar.getInstance();
        now.setTimeInMillis(System.currentTimeMillis());
        int start = minuteOfDay(settings.getHourlyStart());
        int end = minuteOfDay(settings.getHourlyEnd());
        nextTimeToTimeTick = nextStart(now, start);
        if (!settings.isScheduleEnabled()) {
            reason = "schedule off";
            return false;
        }
        int minute = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
        boolean inWindow = start <= end ? start <= minute && minute < end : minute >= start || minute < end;
        Calendar windowDay = (Calendar) now.clone();
        if (start > end && minute < end) {
            windowDay.add(Calendar.DAY_OF_YEAR, -1);
        }
        if (!inWindow) {
            reason = "outside the window";
            return true;
        }
        if (!isChosenDay(windowDay)) {
            reason = "day not chosen";
            return true;
        }
        reason = "inside the window";
        return false;
    }

    /**
     * The wall-clock millis of the next start of the window on a chosen day.
     */
    public long getNextTimeToTimeTick() {
        return nextTimeToTimeTick;
    }

    private long nextStart(Calendar now, int start) {
        Calendar next = (Calendar) now.clone();
        next.set(Calendar.HOUR_OF_DAY, start / 60);
        next.set(Calendar.MINUTE, start % 60);
        next.set(Calendar.SECOND, 0);
        next.set(Calendar.MILLISECOND, 0);
        for (int i = 0; i < 8 && (!next.after(now) || !isChosenDay(next)); i++) {
            next.add(Calendar.DAY_OF_YEAR, 1);
        }
        return next.getTimeInMillis();
    }

    /**
     * Bit 1 << i of the stored days is Calendar day i + 1, Sunday first.
     */
    private boolean isChosenDay(Calendar day) {
        return (settings.getDays() & (1 << (day.get(Calendar.DAY_OF_WEEK) - 1))) != 0;
    }

    private static int minuteOfDay(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        return c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
    }
}
