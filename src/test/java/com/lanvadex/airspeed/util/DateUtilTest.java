/*
 * DateUtil maps SQL Server style date parts and CONVERT style numbers to what a named database
 * uses, and formats a zone's raw UTC offset as text.
 */
package com.lanvadex.airspeed.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.TimeZone;

import org.junit.jupiter.api.Test;

class DateUtilTest
{
    @Test
    void sqlServerUnitsMapToPostgresIntervals()
    {
        // qq becomes months with multiplier 3, so one quarter counts as three months.
        DateUtil.DateUnitInfo q = DateUtil.getDateUnitInfo("postgresql", "qq");
        assertEquals("months", q.unit);
        assertEquals(3, q.multiplier);
        assertEquals("seconds", DateUtil.getDateUnitInfo("postgresql", "ss").unit);
        // For mssql the singular unit name is kept.
        assertEquals("second", DateUtil.getDateUnitInfo("mssql", "s").unit);
        assertEquals("YEAR", DateUtil.getDateUnit("postgresql", "year"));
        // An unknown unit throws instead of returning null.
        assertThrows(IllegalArgumentException.class, () -> DateUtil.getDateUnitInfo("postgresql", "fortnight"));
    }

    @Test
    void convertStylesBecomeToCharFormats()
    {
        assertEquals("'YYYY-MM-DD HH24:MI:SS'", DateUtil.getFormatFromStyle("postgresql", 120));
        // An unknown style gives an empty string rather than an error.
        assertEquals("", DateUtil.getFormatFromStyle("postgresql", 999));
    }

    @Test
    void rawOffsetText()
    {
        // The raw offset ignores daylight saving, so Los Angeles reads -08:00 all year; Kolkata's
        // 330 minutes read +05:30.
        assertEquals(" (GMT+05:30)", DateUtil.timeZoneRawOffsetToString(TimeZone.getTimeZone("Asia/Kolkata")));
        assertEquals(" (GMT-08:00)", DateUtil.timeZoneRawOffsetToString(TimeZone.getTimeZone("America/Los_Angeles")));
    }
}
