/*
 * Turns the ResultSet of a DBStatement into Row objects that hold each column as a String. The
 * query runs lazily on the first next() call. That call also loads the column Dictionary (names,
 * SQL types and enum tables), which every row of this result shares. Later next() calls convert
 * one database row each until the cursor or the filter's row cap runs out, then record read
 * statistics and close the ResultSet. iterator() and rowCount() instead drain next() once into a
 * cached list, bounded by a configured maximum.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.FieldManager;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.servlet.ui.LocalizedMessages;
import com.lanvadex.airspeed.servlet.ui.LocalizedTelephonyMessages;
import com.lanvadex.airspeed.util.TextUtil;

import java.io.IOException;
import java.io.Reader;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Types;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jdom.Element;

public final class DBRows extends Rows {
    private static final Logger logger = Logger.getLogger(DBRows.class);

    private final DBStatement m_dbs;
    private final String m_columnKey;
    private final TimeZone m_tz;
    private final String m_lang;
    private ResultSet m_rs;
    /**
     * Loaded from m_columnKey and the ResultSet metadata on the first next(). Its m_types,
     * m_sqlTypes and m_enums arrays are indexed by zero-based column, with m_cols entries each.
     */
    private Dictionary m_dict;
    /**
     * Names used for column lookups. They come from the dictionary unless setColumnNames supplied
     * them first.
     */
    private String[] m_dictNames;

    /**
     * Row backed by a positional String array. Name lookups go through the enclosing result's
     * m_dictNames and type lookups through m_dict, so all rows of one result share them.
     */
    private class DBRow extends Row {
        private final String[] m_strings;

        private DBRow(int columns) {
            m_strings = new String[columns];
        }

        /**
         * Linear scan, so lookup cost grows with the column count; an unknown name gives -1.
         */
        private int getIndex(String field) {
            for (int i=0; i<m_dictNames.length; ++i)
                if (field.equals(m_dictNames[i]))
                    return i;
            return -1;
        }

        public boolean contains(String field) {
            return -1 < getIndex(field);
        }

        public int getType(String field) throws StatusException.Invalid {
            final int i = getIndex(field);
            if (0 <= i)
                return m_dict.m_types[i];
            else
                throw new StatusException.Invalid.Missing(field, 5);
        }

        public String getString(String field) throws StatusException.Invalid {
            final int i = getIndex(field);
            if (0 <= i)
                return m_strings[i];
            else
                throw new StatusException.Invalid.Missing(field, getType(field));
        }

        public void remove(String field) throws StatusException.Invalid {
            throw new RuntimeException("You cannot update a DBRow.");
        }

        /**
         * Only overwrites an existing column; an unknown name throws, so a row never gains
         * columns.
         */
        public Row set(String field, String value) {
            final int i = getIndex(field);
            if (0 <= i)
                m_strings[i] = value;
            else
                throw new RuntimeException("You cannot update a DBRow.");
            return this;
        }

        public int[] types() {
            return m_dict.m_types;
        }

        public String[] columns() {
            return m_dictNames;
        }

        /**
         * Returns the backing array itself, in the same order as columns().
         */
        public String[] values() throws StatusException.Invalid {
            return m_strings;
        }
    }

    /**
     * Set once the query has run, so hasNext() is true only before the first next(), whatever rows
     * remain.
     */
    private boolean m_queryExecuted = false;
    
    private List<Row> m_rows;

    /**
     * Rows still allowed. next() decrements it for each fetched row, and a filter replaces it with
     * its own row count.
     */
    private int m_rowCount = 10000000;
    
    /**
     * Rows converted so far. It feeds the reads-per-row check and the stats collector's row count.
     */
    private int m_totalRows = 0;

    private DBStatsCollector m_dbStatsCollector;

    protected DBRows(final DBStatement dbs,final String colKey,final TimeZone tz,final String lang,DBStatsCollector dbStatsCollector) {
        m_dbs = dbs;
        m_columnKey = colKey;
        m_tz = tz;
        m_lang = lang;
        m_dbStatsCollector = dbStatsCollector;
        // m_MaxRows is an inherited limit that starts at the configured maximum; populate() never
        // uses less than that maximum.
        m_MaxRows=ConfigProperty.dbMaxRows;
    }

    /**
     * Fills m_rows only while it is null, reading up to max(m_MaxRows, dbMaxRows) rows. With a
     * limit of 500, reading 500 rows triggers one more next(). If that call yields a row, the
     * whole call fails with OperationSizeError rather than returning a cut-off list.
     */
    private void populate() throws Exception {
        if (null == m_rows) {
            m_rows = new LinkedList<Row> ();
            try {
                Row row;
                int n;
                // TODO: when giving back rows (internally) use a smart list which keeps
                // a internal sublist to return when m_MaxRows is specified.
    
                int dbMaxRows = Math.max(m_MaxRows,ConfigProperty.dbMaxRows);
                for(n=0; n<dbMaxRows && (row = next()) != null; ++n)
                    m_rows.add(row);
                if (n == dbMaxRows)
                    if (next() != null) {
                        logger.warn("DBRows.populate: too many rows - reached " + dbMaxRows);
                        throw new StatusException.OperationSizeError(dbMaxRows);
                    }
    
            } catch (Exception e) {
                logger.error("Exception caught in DBRows.populate(), e=" + e);
                // Drops the partial list so it is never served as complete. Because closeRS()
                // clears m_rs, a later populate() runs the query again through next().
                m_rows = null;
                throw e;
            } finally {
                closeRS();
            }
        }
    }

    public Iterator<Row> iterator() throws Exception {
        populate();
        return m_rows.iterator();
    }

    public int rowCount() throws Exception {
        populate();
        return m_rows.size();
    }

    public boolean hasNext() {
        return !m_queryExecuted;
    }

    public Row next() throws Exception {
        Row ret = null;
        try {
            if (null==m_rs)
            {
               
                m_rs=m_dbs.getRS();
                m_queryExecuted=true;

                m_dict = Dictionary.get(m_columnKey, m_rs, m_dbs.m_useEnums);
                // Names set through setColumnNames take precedence over the dictionary's names.
                if (null == m_dictNames)
                    m_dictNames = m_dict.m_names;
    
                // A filter pages the result: the cursor skips its start count of rows, and its row
                // count caps how many rows are returned.
                if (null != m_dbs.m_filter)
                {
                    // TODO: modify dictionary for column names?
                    for(int i = m_dbs.m_filter.getStart(); i > 0; --i)
                        m_rs.next();
                    m_rowCount = m_dbs.m_filter.getRows() ;
                }
    
            }
            // The decrement runs only after a row was fetched. With a cap of 2, the third fetched
            // row takes m_rowCount to -1 and ends the result.
            if (!m_rs.next() || --m_rowCount < 0) {
                if (ConfigProperty.dbStatsIO) {
                    // Each warning that contains "logical reads N," adds N. The number starts 14
                    // characters after the phrase (its 13 letters plus one separator) and ends at
                    // the next comma.
                    for(SQLWarning w = m_rs.getWarnings(); null != w; w = w.getNextWarning()) {
                        final String warn = w.getMessage();
                        final int start = warn.indexOf("logical reads");
                        final int end = warn.indexOf(',', start);
                        int reads = 0;
                        if (0 < start && 0 < end)
                            reads = Integer.parseInt(warn.substring(start+14, end));
                        // Logs queries that read more than 15 per row plus 100. For example, 10
                        // rows give a threshold of 250, so 251 reads are logged.
                        if ( m_totalRows*15+100 < reads )
                            logger.error( "OPTIMIZE ME: " + m_dbs + "\n"+
                                            "  " + reads + " reads for " + m_totalRows +
                                            " rows on " + warn.substring(warn.lastIndexOf(']')+1));
                        if (m_dbStatsCollector != null) {
                            m_dbStatsCollector.incrReadCount(reads);
                        }
                    }
                    if (m_dbStatsCollector != null) {
                        m_dbStatsCollector.incrRowCount(m_totalRows);
                    }
                }
                // The cursor is released as soon as the end is reached; populate()'s own closeRS()
                // then finds m_rs null and does nothing.
                closeRS();
            } else {
                // BEWARE: this code is the key element in sending large numbers of rows.
                // it is critical that this loop go as fast as possible.
                final DBRow row = new DBRow(m_dict.m_cols);
                // JDBC columns are one-based, hence j+1 for dictionary column j.
                for(int j=0; j<m_dict.m_cols; ++j) {
                    final Dictionary.DBEnum dbenum ;
                    switch(m_dict.m_sqlTypes[j]) {
                        case Types.LONGVARCHAR:
                        case Types.VARCHAR:
                        {
                            // TODO: we really should differentiate between
                            // character and text fields.

                            final String string = m_rs.getString(j+1);
                            if (null == string)
                                row.m_strings[j] = null;
                            else {
                                // TODO: hack for systems which will passthrough localized columns
                                // without translating.
                                int len=string.length();
                                int end;
                                // A value wrapped wholly in braces, such as "{greeting}", is a
                                // message key. Localization is skipped when m_lang is null.
                                if (len > 2 && string.charAt(0) == '{' && (null!=m_lang) && ((end=string.indexOf('}')) > 0) && end==len-1)
                                    row.m_strings[j] = localize(string);
                                else if (len > 2 && string.charAt(0) == '[' && (null!=m_lang) && ((end=string.indexOf(']')) > 0) && end==len-1 && string.contains(":")){
                                    // Bracketed values that contain a colon go to the telephony
                                    // message table. With language "none" the text is kept
                                    // unchanged, and a result that is itself brace-wrapped is
                                    // localized again.
                                    logger.info("Doing special localization for:"+string);
                                    String localized;
                                    if ("none".equals(m_lang))
                                        localized=string.substring(0,len);
                                    else
                                        localized=LocalizedTelephonyMessages.fetchMessage(m_lang,string);
                                    //localized messages will be actually xml strings now some messages might have localization pattern embedded.
                                    // so feed them to localize.
                                    if(localized.startsWith("{") && localized.endsWith("}"))
                                        localized=localize(localized);
                                    row.m_strings[j] = localized;
                                } else {
                                    // remapSource is tested and replaced as literal text.
                                    // setString in DBStatement applies the reverse mapping.
                                    row.m_strings[j] =
                                        (null == ConfigProperty.remapSource
                                            || string.indexOf(ConfigProperty.remapSource)<0)
                                            ? string
                                            : string.replace(ConfigProperty.remapSource,ConfigProperty.remapDest);
                                }

                            }
                            break;
                        }
                        case Types.CLOB:
                            row.m_strings[j] = getClob(m_rs, j+1);
                            break;
                        case Types.SQLXML:
                            row.m_strings[j] = getSQLXml(m_rs, j+1);
                            break;
                        case Types.CHAR: {
                            final String sv = m_rs.getString(j+1);
                            if (null == sv)
                                row.m_strings[j] = null;
                            else {
                                // The first character's code selects the enum entry. With min 65
                                // ('A'), the value "C" maps to values[2]; codes outside min..max,
                                // or columns with no enum, keep the raw text.
                                final int v = sv.charAt(0);
                                dbenum = m_dict.m_enums[j];
                                if (null == dbenum || v < dbenum.min || v > dbenum.max)
                                    row.m_strings[j] = sv;
                                else
                                    row.m_strings[j] = dbenum.values[v - dbenum.min];
                            }
                            break;
                        }
                        case Types.TIME:
                        case Types.DATE:
                        case Types.TIMESTAMP:
                        {
                            // TODO: handle dates out of epoch.
                            final Date t = m_rs.getTimestamp(j+1, DB.CAL);
                            if (null == t)
                                row.m_strings[j] = null;
                            else {
                                // Date.getYear() counts from 1900, so instants in 1950 or earlier
                                // are formatted in UTC and later ones in the caller's zone. For
                                // example, 1970 gives 70 and uses m_tz.
                                final TimeZone myTz = (t.getYear() > 50) ? m_tz : DB.UTC;
                                row.m_strings[j] = Row.toISO8601(t.getTime(), myTz, m_dbs.m_useTs);
                            }
                            break;
                        }
                        default: {
                            final long lv = m_rs.getLong(j+1);
                            dbenum = m_dict.m_enums[j];
                            // TODO: hack to translate field-id back into a string.
                            if (m_dbs.m_useEnums && m_dictNames[j].equals("field-id")) {
                                row.m_strings[j] = FieldManager.getName(lv);
                                break;
                            }
                            // Numbers inside the enum's min..max index values starting from min;
                            // any other number is written as decimal text.
                            if (null == dbenum || lv < dbenum.min  || lv > dbenum.max)
                                row.m_strings[j] = String.valueOf(lv);
                            else
                                row.m_strings[j] = dbenum.values[(int)(lv - dbenum.min)];
                        }
                    }
                    // Checked after every type, because getLong returns 0 for SQL NULL; this
                    // restores null in that case.
                    if (m_rs.wasNull())
                        row.m_strings[j] = null;
                }
                m_totalRows++;
                ret = row;
            }
        } catch (NullPointerException e) {
            // A null pointer raised while reading kills the statement through its connection, then
            // the exception is rethrown.
            m_dbs.kill();
            throw e;
        }
        return ret;
    }

    /**
     * Takes the key between the first character and the first '}'. A message returned as an XML
     * Element is serialized to text, and a null message returns the input unchanged. Language
     * "none" returns the input as is.
     */
    private String localize(final String string) throws Exception {
        String xlat=null;
        final int len = string.length();
        int end;

        end = string.indexOf('}');

        final Object o =
                "none".equals(m_lang)
                ? string.substring(0,len)
                : LocalizedMessages.getMessage(m_lang, string.substring(1, end), false);
        if (o instanceof String)
            xlat=(String)o;
        else
            xlat =TextUtil.elementToString((Element)o);
        if (null != xlat)
            return xlat;
        else
            return string;
    }

    public void cleanup() {
        closeRS();
    }

    /**
     * Repeated calls do nothing, because m_rs is cleared even when close fails; close errors are
     * only logged.
     */
    public void closeRS() {
        if (m_rs != null) {
            try {
                m_rs.close();
            } catch (SQLException sqle) {
                logger.info("SQLException caught in DBRows.closeRS() closing ResultSet, sqle=" + sqle);
            } finally {
                m_rs=null;
            }
        }
    }

    private String getSQLXml(ResultSet m_rs, int col) throws SQLException {
        SQLXML sqlxml = m_rs.getSQLXML(col);
        // a NULL column yields no SQLXML object
        return null == sqlxml ? null : sqlxml.getString();
    }

    /**
     * Copies the character stream one char at a time, and a null stream means SQL NULL. An
     * IOException is logged and rethrown as an SQLException naming the column number.
     */
    private String getClob(ResultSet m_rs, int col) throws SQLException {
        String val;
        Reader bodyReader = m_rs.getCharacterStream(col);
        if (null != bodyReader) {
            try {
                StringBuilder buff = new StringBuilder();
                int c;
                while ((c = bodyReader.read()) > -1)
                    buff.append((char)c);
                val = buff.toString();
            } catch (IOException e) {
                logger.error("Exception thrown", e);
                throw new SQLException("IOException while retrieving CLOB in column: "+String.valueOf(col));
            }
        } else {
            val = null;
        }
        return val;
    }

    /**
     * Replaces the names used for lookups, matched by position against the values array. If called
     * before the first next(), it also stops the dictionary's names from being installed.
     */
    public void setColumnNames(String[] names) {
        m_dictNames = names;
    }

}
