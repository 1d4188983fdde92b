package com.lanvadex.airspeed.util;

import com.lanvadex.airspeed.Context;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/** Date shifts between time zones, and the date units and formats of each SQL dialect. */
public final class DateUtil
{
    /** A dialect's name for a date unit, and how many of it make one requested unit. */
    public static final class DateUnitInfo
    {
        public final String unit;
        public final int multiplier;

        DateUnitInfo(String unit, int multiplier)
        {
            this.unit = unit;
            this.multiplier = multiplier;
        }
    }

    /** SQL Server datepart names and abbreviations -> {mssql name, postgresql interval unit, multiplier}. */
    private static final Map<String, String[]> UNITS = new HashMap<String, String[]>();
    private static final Map<Integer, String> PG_STYLES = new HashMap<Integer, String>();

    static
    {
        unit("year", "years", 1, "yy", "yyyy");
        unit("quarter", "months", 3, "qq", "q");
        unit("month", "months", 1, "mm", "m");
        unit("dayofyear", "days", 1, "dy", "y");
        unit("day", "days", 1, "dd", "d");
        unit("week", "weeks", 1, "wk", "ww");
        unit("weekday", "days", 1, "dw", "w");
        unit("hour", "hours", 1, "hh");
        unit("minute", "minutes", 1, "mi", "n");
        unit("second", "seconds", 1, "ss", "s");
        unit("millisecond", "milliseconds", 1, "ms");
        style("'MM/DD/YY'", 1);
        style("'MM/DD/YYYY'", 101);
        style("'YY.MM.DD'", 2);
        style("'YYYY.MM.DD'", 102);
        style("'DD/MM/YY'", 3);
        style("'DD/MM/YYYY'", 103);
        style("'DD.MM.YY'", 4);
        style("'DD.MM.YYYY'", 104);
        style("'DD-MM-YY'", 5);
        style("'DD-MM-YYYY'", 105);
        style("'HH24:MI:SS'", 8, 108);
        style("'MM-DD-YY'", 10);
        style("'MM-DD-YYYY'", 110);
        style("'YY/MM/DD'", 11);
        style("'YYYY/MM/DD'", 111);
        style("'YYMMDD'", 12);
        style("'YYYYMMDD'", 112);
        style("'YYYY-MM-DD HH24:MI:SS'", 20, 120);
        style("'YYYY-MM-DD HH24:MI:SS.MS'", 21, 121);
        style("'YYYY-MM-DD'", 23);
        style("'YYYY-MM-DD\"T\"HH24:MI:SS.MS'", 126, 127);
    }

    private static void unit(String name, String pg, int multiplier, String... aliases)
    {
        String[] v = {name, pg, String.valueOf(multiplier)};
        UNITS.put(name, v);
        for (String a : aliases) UNITS.put(a, v);
    }

    private static void style(String format, int... styles)
    {
        for (int s : styles) PG_STYLES.put(s, format);
    }

    private DateUtil() {}

    private static String[] lookup(String unit)
    {
        String[] v = unit == null ? null : UNITS.get(unit.trim().toLowerCase());
        if (v == null) throw new IllegalArgumentException("Unsupported date unit: " + unit);
        return v;
    }

    /** The unit for a DATEADD/DATEDIFF in the dialect ("mssql" or "postgresql"). */
    public static DateUnitInfo getDateUnitInfo(String dialect, String unit)
    {
        String[] v = lookup(unit);
        return "postgresql".equalsIgnoreCase(dialect) ? new DateUnitInfo(v[1], Integer.parseInt(v[2])) : new DateUnitInfo(v[0], 1);
    }

    /** The date part name for an extraction (DATEPART / EXTRACT) in the dialect. */
    public static String getDateUnit(String dialect, String unit)
    {
        String[] v = lookup(unit);
        if (!"postgresql".equalsIgnoreCase(dialect)) return v[0];
        switch (v[0])
        {
            case "dayofyear": return "DOY";
            case "weekday": return "DOW";
            case "millisecond": return "MILLISECONDS";
            default: return v[0].toUpperCase();
        }
    }

    /** The to_char format (quoted) for a SQL Server CONVERT style, or "" when there is none. */
    public static String getFormatFromStyle(String dialect, int style)
    {
        String f = "postgresql".equalsIgnoreCase(dialect) ? PG_STYLES.get(style) : null;
        return f == null ? "" : f;
    }

    /**
     * Re-reads the wall-clock time that {@code date} shows in {@code from} as a wall-clock time
     * in {@code to}; daylight saving is taken from each zone at that date.
     */
    private static Date shift(Date date, TimeZone from, TimeZone to)
    {
        if (date == null || from == null || to == null) return date;
        long t = date.getTime();
        return new Date(t + from.getOffset(t) - to.getOffset(t));
    }

    /** A date entered in the caller's zone, taken as the same wall-clock time in {@code timeZone}. */
    public static Date getDateByContextTimeZoneDST(Context ctx, Date date, TimeZone timeZone) throws Exception
    {
        return shift(date, ctx.getTimezone(), timeZone);
    }

    /** A date entered in the caller's zone, taken as the same wall-clock time in the account's (event's) zone. */
    public static Date getDateCalculatedByAccountTimeZone(Context ctx, Date date, TimeZone timeZone) throws Exception
    {
        return shift(date, ctx.getTimezone(), timeZone);
    }

    /** A date computed in the caller's zone, moved to the same wall-clock time in the user's zone. */
    public static Date getDateByTimeZoneOffset(Context ctx, Date date, TimeZone timeZone) throws Exception
    {
        return shift(date, ctx.getTimezone(), timeZone);
    }

    /** " (GMT+05:30)" style text of the zone's standard offset. */
    public static String timeZoneRawOffsetToString(TimeZone tz)
    {
        int m = tz.getRawOffset() / 60000;
        return String.format(" (GMT%s%02d:%02d)", m < 0 ? "-" : "+", Math.abs(m) / 60, Math.abs(m) % 60);
    }

    public static boolean isSameDay(Date a, Date b)
    {
        Calendar x = Calendar.getInstance(), y = Calendar.getInstance();
        x.setTime(a);
        y.setTime(b);
        return x.get(Calendar.YEAR) == y.get(Calendar.YEAR) && x.get(Calendar.DAY_OF_YEAR) == y.get(Calendar.DAY_OF_YEAR);
    }
}
