/*
 * Plain holder for a named span with public start and end times.
 */
package com.htc.doze.clock;

import java.util.Calendar;

public class CalendarRange {
    public Calendar start;
    public Calendar end;
    public String name;
}
