package com.lanvadex.breeze.timezone;

import java.util.TimeZone;

/** Time zone helpers for display names. */
public class TimezoneManager
{
    /** The zone's current offset from GMT as "(GMT+05:30)"; "(GMT)" for zero offset. */
    public static String getOffset(String javaId)
    {
        int ms = TimeZone.getTimeZone(javaId).getOffset(System.currentTimeMillis());
        if (ms == 0)
        {
            return "(GMT)";
        }
        int min = Math.abs(ms) / 60000;
        return String.format("(GMT%s%02d:%02d)", ms < 0 ? "-" : "+", min / 60, min % 60);
    }
}
