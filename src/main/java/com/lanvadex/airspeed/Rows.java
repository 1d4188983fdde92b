package com.lanvadex.airspeed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.xml.sax.DocumentHandler;

/**
 * A sequence of rows, read either one by one through next() or all at once through iterator().
 * In a response it is written as one element holding an element per row, named by getRowName().
 */
public abstract class Rows extends ActionResponse.Response
{
    protected int m_MaxRows;
    private Iterator<Row> m_next;
    private String m_rowName = "row";

    public abstract Iterator<Row> iterator() throws Exception;

    public abstract int rowCount() throws Exception;

    /** The next row, or null after the last. */
    public Row next() throws Exception
    {
        if (null == m_next)
        {
            m_next = iterator();
        }
        return m_next.hasNext() ? m_next.next() : null;
    }

    /** The one row of a single-row result; none is NoData, more than one TooMuchData. */
    public Row getRow() throws Exception
    {
        final Iterator<Row> i = iterator();
        if (!i.hasNext())
        {
            throw new StatusException.NoData();
        }
        final Row row = i.next();
        if (i.hasNext())
        {
            throw new StatusException.TooMuchData();
        }
        return row;
    }

    public void setMaxRows(int maxRows)
    {
        m_MaxRows = maxRows;
    }

    public void cleanup()
    {
    }

    public String getRowName()
    {
        return m_rowName;
    }

    public Rows setRowName(String rowName)
    {
        m_rowName = rowName;
        return this;
    }

    public List<Row> toList() throws Exception
    {
        final List<Row> list = new ArrayList<>();
        iterator().forEachRemaining(list::add);
        return list;
    }

    /** These rows in the comparator's order (equal rows keep theirs). */
    public Rows sort(Comparator<Row> comparator) throws Exception
    {
        final List<Row> list = toList();
        list.sort(comparator);
        return getRows(list).setRowName(m_rowName);
    }

    /** These rows, then the rows of other whose key field value none of these rows has. */
    public Rows merge(Rows other, String key) throws Exception
    {
        final List<Row> list = toList();
        final Set<String> keys = new HashSet<>();
        for (Row row : list)
        {
            keys.add(row.contains(key) ? row.getString(key) : null);
        }
        for (Iterator<Row> i = other.iterator(); i.hasNext();)
        {
            final Row row = i.next();
            if (!keys.contains(row.contains(key) ? row.getString(key) : null))
            {
                list.add(row);
            }
        }
        return getRows(list).setRowName(m_rowName);
    }

    /**
     * The rows a fetch of info would return: each key or subkey field info holds matches, and the
     * disabled field is set or not as info asks (unset when info does not say).
     */
    public Rows filterRows(Row info, Info.Fields fields) throws Exception
    {
        final List<Row> list = new ArrayList<>();
        for (Iterator<Row> i = iterator(); i.hasNext();)
        {
            final Row row = i.next();
            boolean match = true;
            for (Info.Field f : fields.fields.values())
            {
                if ((1 == f.special || 2 == f.special) && info.contains(f.name))
                {
                    match &= row.contains(f.name) && sameValue(info.getString(f.name), row.getString(f.name), f);
                }
                else if (3 == f.special)
                {
                    final boolean disabled = info.contains(f.name) && info.getBoolean(f.name);
                    match &= disabled == (row.contains(f.name) && !row.isNull(f.name));
                }
            }
            if (match)
            {
                list.add(row);
            }
        }
        return getRows(list).setRowName(m_rowName);
    }

    private static boolean sameValue(String a, String b, Info.Field f)
    {
        if (null == a || null == b)
        {
            return a == b;
        }
        if (0 != f.type && 2 != f.type && 9 != f.type)
        {
            try
            {
                return Row.parseLong(a, f.name) == Row.parseLong(b, f.name);
            }
            catch (StatusException.Invalid e)
            {
                // not numbers: compared as text
            }
        }
        return a.equals(b);
    }

    /** The count rows before row number end (1-based), one per line, to log a failed batch. */
    public String toString(int end, int count) throws Exception
    {
        final List<Row> list = toList();
        final StringBuilder sb = new StringBuilder();
        for (int i = Math.max(0, end - count); i < end && i < list.size(); i++)
        {
            sb.append(i + 1).append(": ").append(list.get(i)).append('\n');
        }
        return sb.toString();
    }

    /** Writes element name holding each row as an element named getRowName(). */
    @Override
    public void parse(DocumentHandler dh, String name) throws Exception
    {
        dh.startElement(name, ActionResponse.Atts.NONE);
        for (Iterator<Row> i = iterator(); i.hasNext();)
        {
            i.next().parse(dh, m_rowName);
        }
        dh.endElement(name);
    }

    /** Rows over the given rows in their order: a list is used as it is, later changes included. */
    @SuppressWarnings("unchecked")
    public static Rows getRows(Collection<? extends Row> rows)
    {
        final List<Row> list = rows instanceof List ? (List<Row>) rows : new ArrayList<>(rows);
        return new Rows()
        {
            @Override
            public Iterator<Row> iterator()
            {
                return list.iterator();
            }

            @Override
            public int rowCount()
            {
                return list.size();
            }
        };
    }
}
