package com.lanvadex.airspeed.servlet.ui;

import java.text.DateFormat;
import java.time.OffsetDateTime;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Functions for stylesheets and Java callers: localized messages, dates and HTML escaping.
 */
public class XSLTExtensions {
    private XSLTExtensions() {
    }

    public static Object getMessage(String langId, String mesgId, boolean mustExist) {
        return LocalizedMessages.getMessage(langId, mesgId, mustExist);
    }

    /** An ISO 8601 date as a medium date and short time in the language's locale and the date's own offset. */
    public static String convertDate(String isoDate, String langId) {
        OffsetDateTime d = OffsetDateTime.parse(isoDate);
        DateFormat f = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT,
                null == langId ? Locale.getDefault() : Locale.forLanguageTag(langId));
        f.setTimeZone(TimeZone.getTimeZone(d.getOffset()));
        return f.format(Date.from(d.toInstant()));
    }

    /** Milliseconds from begin to end (ISO 8601); 0 when either is missing. */
    public static long diffDate(String end, String begin) {
        if (null == end || null == begin || end.isEmpty() || begin.isEmpty()) {
            return 0L;
        }
        return OffsetDateTime.parse(end).toInstant().toEpochMilli() - OffsetDateTime.parse(begin).toInstant().toEpochMilli();
    }

    public static String escapeHtml(String s) {
        return StringEscapeUtils.escapeHtml4(s);
    }

    public static String unEscapeHtml(String s) {
        return StringEscapeUtils.unescapeHtml4(s);
    }
}
