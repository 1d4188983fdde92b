package com.lanvadex.airspeed;

import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang3.time.FastDateFormat;
import org.xml.sax.DocumentHandler;

/**
 * A record of named fields. Values are kept as text and converted by the typed getters; each field
 * also carries a type code: 0 string, 1 long, 2 date, 3 char, 4 id, 5 unknown, 6 boolean, 8 xml,
 * 9 sensitive string. Enumerated names (Info.Enum) share one namespace and stand for their numbers.
 */
public class Row extends ActionResponse.Response
{
    public static final FastDateFormat SQL_DATE_FORMAT = FastDateFormat.getInstance("yyyy-MM-dd HH:mm:ss.SSS", TimeZone.getTimeZone("UTC"));
    private static final String[] TYPE_NAMES = { "string", "long", "date", "char", "id", "unknown", "boolean", "unknown", "string", "string" };
    private static final String[] DATE_PATTERNS = { "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", "yyyy-MM-dd'T'HH:mm:ssXXX", "yyyy-MM-dd'T'HH:mmXXX",
            "yyyy-MM-dd'T'HH:mm:ss.SSS", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd'T'HH:mm", "yyyy-MM-dd HH:mm:ss.SSS", "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd" };

    /** Every enumerated name with its number; a name stands for one number everywhere. */
    static final Map<String, Long> ENUM_VALUES = new ConcurrentHashMap<>();
    static
    {
        ENUM_VALUES.put("false", 0L);
        ENUM_VALUES.put("true", 1L);
    }

    private final Map<String, String> m_values;
    private final Map<String, Integer> m_types = new HashMap<>();

    protected Row()
    {
        this(true);
    }

    private Row(boolean ordered)
    {
        m_values = ordered ? new LinkedHashMap<>() : new TreeMap<>();
    }

    /** A row whose fields come out sorted by name. */
    public static Row emptyRow()
    {
        return new Row(false);
    }

    /** A row whose fields come out in the order they were first set. */
    public static Row emptyOrderRow()
    {
        return new Row(true);
    }

    public static Row copyRow(Row src) throws Exception
    {
        final Row dest = emptyOrderRow();
        copyRow(dest, src);
        return dest;
    }

    /** Copies every field of src, with its type, into dest. */
    public static void copyRow(Row dest, Row src) throws Exception
    {
        final String[] names = src.columns();
        final String[] values = src.values();
        final int[] types = src.types();
        for (int i = 0; i < names.length; i++)
        {
            dest.set(names[i], values[i], types[i]);
        }
    }

    public static String typeName(int type)
    {
        return type >= 0 && type < TYPE_NAMES.length ? TYPE_NAMES[type] : "unknown";
    }

    /** A number, or an enumerated name for its number; anything else is invalid for field. */
    public static long parseLong(String value, String field) throws StatusException.Invalid
    {
        if (null == value)
        {
            throw new StatusException.Invalid.Missing(field, 1);
        }
        try
        {
            return Long.parseLong(value.trim());
        }
        catch (NumberFormatException e)
        {
            final Long v = ENUM_VALUES.get(value);
            if (null == v)
            {
                throw new StatusException.Invalid.Format(field, 1);
            }
            return v;
        }
    }

    /** The first enum to name a value keeps it here; a later table's like-named value stays scoped to that table (Info.getLong). */
    static void addEnumValue(String name, long value)
    {
        ENUM_VALUES.putIfAbsent(name, value);
    }

    /** ISO 8601 text of a time in tz, with milliseconds when useTs. */
    public static String toISO8601(long time, TimeZone tz, boolean useTs)
    {
        return FastDateFormat.getInstance(useTs ? "yyyy-MM-dd'T'HH:mm:ss.SSSZZ" : "yyyy-MM-dd'T'HH:mm:ssZZ", tz).format(time);
    }

    /** Parses ISO 8601 text (date alone, or date and time with or without offset); no offset means tz. Null stays null. */
    public static Date toDate(String value, TimeZone tz) throws StatusException.Invalid
    {
        if (null == value)
        {
            return null;
        }
        final String s = value.trim().replaceFirst("Z$", "+00:00");
        for (String pattern : DATE_PATTERNS)
        {
            final ParsePosition pos = new ParsePosition(0);
            final Date d = FastDateFormat.getInstance(pattern, tz).parse(s, pos);
            if (null != d && pos.getIndex() == s.length())
            {
                return d;
            }
        }
        throw new StatusException.Invalid.Format(null, 2);
    }

    public boolean contains(String name)
    {
        return m_values.containsKey(name);
    }

    public int getType(String name) throws StatusException.Invalid
    {
        final Integer type = m_types.get(name);
        if (null == type)
        {
            throw new StatusException.Invalid.Missing(name, 5);
        }
        return type;
    }

    public String getString(String name) throws StatusException.Invalid
    {
        if (!m_values.containsKey(name))
        {
            throw new StatusException.Invalid.Missing(name, 0);
        }
        return m_values.get(name);
    }

    /** True for a null value and for an absent field. */
    public boolean isNull(String name) throws StatusException.Invalid
    {
        return !contains(name) || null == getString(name);
    }

    /** The number; a char field may also hold the character itself. */
    public long getLong(String name) throws StatusException.Invalid
    {
        final String v = getString(name);
        if (null != v && 1 == v.length() && !Character.isDigit(v.charAt(0)) && 3 == getType(name))
        {
            return v.charAt(0);
        }
        return parseLong(v, name);
    }

    /** The number, or null for a null value. */
    public Long getLongObject(String name) throws StatusException.Invalid
    {
        return isNull(name) ? null : getLong(name);
    }

    /** False for null, empty, "false" and "0"; true for any other value (a disabled date, say). */
    public boolean getBoolean(String name) throws StatusException.Invalid
    {
        final String v = getString(name);
        return null != v && !v.isEmpty() && !"false".equalsIgnoreCase(v) && !"0".equals(v);
    }

    public Id getId(String name) throws StatusException.Invalid
    {
        final String v = getString(name);
        if (null == v)
        {
            return null;
        }
        final long id;
        try
        {
            id = parseLong(v, name);
        }
        catch (StatusException.Invalid.Format e)
        {
            throw new StatusException.Invalid.Format(name, 4);
        }
        return new Value(id);
    }

    public Date getDate(String name, TimeZone tz) throws StatusException.Invalid
    {
        try
        {
            return toDate(getString(name), tz);
        }
        catch (StatusException.Invalid.Format e)
        {
            throw new StatusException.Invalid.Format(name, 2);
        }
    }

    public Date getDate(String name) throws StatusException.Invalid
    {
        return getDate(name, TimeZone.getDefault());
    }

    /** An id read from a row: printed as its number. */
    private static final class Value implements Id
    {
        private final long m_id;

        private Value(long id)
        {
            m_id = id;
        }

        @Override
        public long getDatabaseId()
        {
            return m_id;
        }

        /** Equal to any id of the same number. */
        @Override
        public boolean equals(Object o)
        {
            try
            {
                return o instanceof Id && ((Id) o).getDatabaseId() == m_id;
            }
            catch (StatusException.Invalid e)
            {
                return false;
            }
        }

        @Override
        public int hashCode()
        {
            return Long.hashCode(m_id);
        }

        @Override
        public String toString()
        {
            return String.valueOf(m_id);
        }
    }

    /** The name the caller gave for a field, for error reports. */
    public String realName(String name)
    {
        return name;
    }

    /** Sets a field keeping the type it has (string for a new field). */
    public Row set(String name, String value)
    {
        return set(name, value, m_types.getOrDefault(name, 0));
    }

    protected Row set(String name, String value, int type)
    {
        m_values.put(name, value);
        m_types.put(name, type);
        return this;
    }

    public Row set(String name, long value)
    {
        return set(name, String.valueOf(value), 1);
    }

    public Row set(String name, boolean value)
    {
        return set(name, String.valueOf(value), 6);
    }

    public Row set(String name, Id value) throws StatusException.Invalid
    {
        return set(name, null == value ? null : String.valueOf(value.getDatabaseId()), 4);
    }

    public Row set(String name, Date value)
    {
        return set(name, null == value ? null : toISO8601(value.getTime(), TimeZone.getTimeZone("UTC"), true), 2);
    }

    public Row setNull(String name)
    {
        return set(name, (String) null);
    }

    public void remove(String name) throws StatusException.Invalid
    {
        m_values.remove(name);
        m_types.remove(name);
    }

    /** Field names in this row's order. */
    public String[] columns()
    {
        return m_values.keySet().toArray(new String[0]);
    }

    /** Values in the order of columns(). */
    public String[] values() throws StatusException.Invalid
    {
        return m_values.values().toArray(new String[0]);
    }

    /** Type codes in the order of columns(). */
    public int[] types()
    {
        final String[] names = columns();
        final int[] types = new int[names.length];
        for (int i = 0; i < names.length; i++)
        {
            types[i] = m_types.getOrDefault(names[i], 0);
        }
        return types;
    }

    /** Field names to values, in this row's order. */
    public Map<String, String> getResultMap() throws StatusException.Invalid
    {
        final String[] names = columns();
        final String[] values = values();
        final Map<String, String> map = new LinkedHashMap<>();
        for (int i = 0; i < names.length; i++)
        {
            map.put(names[i], values[i]);
        }
        return map;
    }

    /**
     * Writes the row as element name: numbers, chars, ids and flags (with their enumerated names)
     * as attributes, every other field as a child element; null values are left out.
     */
    @Override
    public void parse(DocumentHandler dh, String name) throws Exception
    {
        final String[] names = columns();
        final String[] values = values();
        final int[] types = types();
        final List<String> atts = new ArrayList<>();
        final List<String> attValues = new ArrayList<>();
        for (int i = 0; i < names.length; i++)
        {
            if (null != values[i] && !isElement(types[i]))
            {
                atts.add(names[i]);
                attValues.add(values[i]);
            }
        }
        dh.startElement(name, new ActionResponse.Atts(atts.toArray(new String[0]), attValues.toArray(new String[0])));
        for (int i = 0; i < names.length; i++)
        {
            if (null != values[i] && isElement(types[i]))
            {
                ActionResponse.addElement(dh, names[i], values[i]);
            }
        }
        dh.endElement(name);
    }

    private static boolean isElement(int type)
    {
        return 1 != type && 3 != type && 4 != type && 6 != type;
    }

    /** name=value pairs joined by '&amp;', in this row's order. */
    @Override
    public String toString()
    {
        final StringBuilder sb = new StringBuilder();
        try
        {
            for (Map.Entry<String, String> e : getResultMap().entrySet())
            {
                sb.append(sb.length() > 0 ? "&" : "").append(e.getKey()).append('=').append(e.getValue());
            }
        }
        catch (StatusException.Invalid e)
        {
            sb.append(e);
        }
        return sb.toString();
    }
}
