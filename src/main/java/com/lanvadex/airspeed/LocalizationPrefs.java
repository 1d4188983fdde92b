package com.lanvadex.airspeed;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListMap;

import org.jdom2.Element;

/**
 * A user's language and time zone, and the registry of the languages the UI has message files for.
 */
public class LocalizationPrefs {
    public static final TimeZone DEFAULT_TIME_ZONE = TimeZone.getDefault();
    private static final Map<String, String> s_locales = new ConcurrentSkipListMap<>();

    private String m_lang;
    private TimeZone m_timezone;
    private Id m_timezoneId;

    public LocalizationPrefs() {
        this(null, DEFAULT_TIME_ZONE);
    }

    /** Without a time zone id of its own a session shows time zone 0, the first row of PPS_ENUM_TIME_ZONES (seed.sql). */
    public LocalizationPrefs(String lang, TimeZone timezone) {
        this(lang, timezone, () -> 0L);
    }

    public LocalizationPrefs(String lang, TimeZone timezone, Id timezoneId) {
        m_lang = lang;
        m_timezone = timezone;
        m_timezoneId = timezoneId;
    }

    public String getLanguage() {
        return m_lang;
    }

    public void setLanguage(String lang) {
        m_lang = lang;
    }

    public TimeZone getTimezone() {
        return m_timezone;
    }

    public void setTimeZone(TimeZone timezone) {
        m_timezone = timezone;
    }

    public Id getTimezoneId() {
        return m_timezoneId;
    }

    public static void addLocale(String langId, String langName) {
        s_locales.put(langId, langName);
    }

    public static String[] getLocaleNames() {
        return s_locales.keySet().toArray(new String[0]);
    }

    /** The Java locale of a language id such as "en" or "zh-cn". */
    public static Locale getLocale(String lang) {
        return Locale.forLanguageTag(lang.replace('_', '-'));
    }

    /** &lt;locales&gt; with one &lt;locale lang="id"&gt;name&lt;/locale&gt; per registered language. */
    public static Element getLocales() {
        Element e = new Element("locales");
        s_locales.forEach((id, name) -> e.addContent(new Element("locale").setAttribute("lang", id).setText(name)));
        return e;
    }
}
