/*
 * Wraps one JDBC PreparedStatement with the binding, execution and profiling that the database
 * layer uses. The set* methods bind parameters and record the highest index bound in m_maxParam;
 * when profiling is on, they also append each value to m_profile. The execute methods and getRS()
 * time each call and pass the elapsed time to profile(), which logs it with the recorded values.
 * Query results are read through DBRows, which calls back getRS() and reads m_filter, m_useEnums
 * and m_useTs. reinit() resets per-use state and stamps a new age, so statements compare by how
 * recently they were reinitialized.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.Statement;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;

import java.io.PrintWriter;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;

public final class DBStatement implements Comparable, Statement {
    private static final Logger  logger   = Logger.getLogger(DBStatement.class);

    private final DBConnection m_conn;
    private final PreparedStatement m_ps;
    private ResultSet m_rs;
    private final String m_sql;
    private final String m_columnKey;
    private DBStatsCollector m_statsCollector;

    private TimeZone m_tz;
    private String m_lang;
    private Row m_row;

    protected boolean m_useTs;
    protected boolean m_useEnums = true;
    protected Filter m_filter;

    private long m_startTime;
    private String m_myName;
    private StringBuffer m_profile;
    /**
     * Caches the derived caller name per SQL text, so the stack trace is built only once per
     * statement text across all instances.
     */
    private static Map<String,String> m_methodNames = Collections.synchronizedMap(new HashMap<String,String>());
    /**
     * Order stamp drawn from the shared counter by reinit(); compareTo puts lower stamps first.
     */
    private int m_myAge = 0;
    private static int m_currentAge = 0;
    /**
     * Highest parameter index bound so far; getRS() places the filter's parameters relative to it.
     */
    private int m_maxParam = 0;

    public int compareTo(Object that)
    {
        // Ordering by subtraction. For example, ages 3 and 7 give -4, which puts the age-3
        // statement first.
        return m_myAge-((DBStatement)that).m_myAge;
    }

    /**
     * Synchronized because every instance draws from the same static counter.
     */
    private static synchronized int getAge()
    {
        return m_currentAge++;
    }

    /**
     * Prepares the statement for a new use; clearing m_rs drops the reference to the previous
     * result.
     */
    protected void reinit(TimeZone tz, Filter f,boolean useTs, Row row, String lang)
    {
        m_tz            = tz;
        m_lang          = lang;
        m_useTs         = useTs;
        m_filter        = f;
        m_myAge         = getAge();
        m_row           = row;
        m_rs            = null;
    }

    protected String getSQL()
    {
        return m_sql;
    }

    protected void close() throws Exception 
    {
        m_ps.close();
    }

    /**
     * Reports this statement to its connection before closing it; a close failure is only logged.
     */
    protected void kill() {
        m_conn.kill(this);
        try {
            m_ps.close();
        } catch (SQLException e) {
            logger.error( "Exception thrown", e);
        }
    }

    protected DBStatement(DBConnection conn, PreparedStatement ps, String sql, String colKey,DBStatsCollector statsCollector,String name) throws Exception
    {
        m_ps                    = ps;
        m_sql                   = sql;
        m_conn                  = conn;
        m_columnKey             = colKey;
        m_statsCollector        = statsCollector;
        if (ConfigProperty.dbLogAllQueries)
            m_profile           = new StringBuffer(100);

        // Without an explicit name, the name is the calling method found in a stack trace. The
        // cache is checked again inside the lock, so two threads with the same SQL build it only
        // once.
        if (name != null)
            m_myName = " " + name;
        else {
            m_myName = m_methodNames.get(m_sql);
            if (null == m_myName)
            {
                synchronized(m_methodNames)
                {
                    m_myName = m_methodNames.get(m_sql);
                    if (null == m_myName)
                    {
                        final StringWriter   sw = new StringWriter();
                        new Throwable().printStackTrace(new PrintWriter(sw)); // FOR PROFILING!
                        m_myName  = sw.toString();
                        // name of the method that called prepareStatement, taken from the stack trace
                        int b = m_myName.indexOf('(', m_myName.indexOf('\n',
                                m_myName.lastIndexOf("prepareStatement"))+1);
                        // b points at the '(' of the frame after the last prepareStatement frame.
                        // For the line "\tat a.b.C.run(C.java:9)" this keeps " a.b.C.run", leading
                        // space included.
                        m_myName  = m_myName.substring(m_myName.lastIndexOf(' ',b), b);
                        m_myName  = new String(m_myName);
                        m_methodNames.put(m_sql, m_myName);
                    }
                }
            }
        }
    }

    // ================================ UPDATES ================================
    public void executeUpdate() throws Exception
    {
        // Requires exactly one affected row: 0 raises NoData and 2 or more raise TooMuchData,
        // after the update has already run.
        final int count = executeUpdates();
        if (count < 1)
            throw new StatusException.NoData();
        else if (count > 1)
            throw new StatusException.TooMuchData();
    }

    public int executeUpdates() throws Exception
    {
        // Updates need an open transaction unless the connection allows auto-commit.
        if (!m_conn.allowAutoCommit && !m_conn.inTransaction)
            throw new Exception(
                    "Cannot update the database outside of a transaction." +
                    "  Did you set 'updates' in registerAction()?");
        m_startTime = System.currentTimeMillis();
        try {
            try {
                final int count = m_ps.executeUpdate();
                if (m_statsCollector != null) {
                    m_statsCollector.incrRowUpdates( count);
                }
                return count;
            } catch(SQLException e)
            {
                // The failure and the bound row go to the utility validator before the exception
                // is rethrown.
                DB.getUtilityQueries().validate(e, m_row);
                throw e;
            }
        } finally {profile();}
    }

    public void setQueryTimeout(int seconds) throws Exception
    {
        m_ps.setQueryTimeout(seconds);
    }

    public int getQueryTimeout() throws Exception
    {
        return m_ps.getQueryTimeout();
    }
    
    public void addBatch() throws Exception {
        // NOTE NOTE NOTE NOTE NOTE NOTE - we are not maintaining this profile
        // NOTE NOTE NOTE NOTE NOTE NOTE
        m_profile = null;
        m_ps.addBatch();
    }

    public void executeBatch(int count) throws Exception {
        m_startTime = System.currentTimeMillis();
        try {
            final int[] rows = m_ps.executeBatch();
            // The driver must report one count per batched entry.
            if (rows.length != count) {
                throw new SQLException("Bulk update failed.  Expected: " +
                                       count + " Completed: " + rows.length);
            }
            for(int i=0; i<rows.length; ++i) {
                // JDBC reports -2 for success without a count and -3 for a failed entry, so only
                // values below -2 fail the batch.
                if (rows[i] < -2)
                    throw new SQLException("Bulk update failed on entry: " + i);
            }
        } finally {profile();}
    }

    public void executeOneUpdate() throws Exception {
        m_startTime = System.currentTimeMillis();
        try {
            // Any further results the statement produces are skipped by draining getMoreResults().
            m_ps.executeUpdate();
            while( m_ps.getMoreResults());
        } finally {profile();}
    }

    // ================================ GETROW ================================
    public Rows getRows() throws Exception
    {
        // Each call builds a new DBRows, which runs the query lazily on its first row.
        return new DBRows(this, m_columnKey, m_tz, m_lang,m_statsCollector);
    }

    public Rows getUnlocalizedRows() throws Exception
    {
        // Language "none" keeps brace and bracket message keys as their stored text.
        return new DBRows(this, m_columnKey, m_tz, "none",m_statsCollector);
    }

    public Rows getRows(String lang) throws Exception
    {
        return new DBRows(this, m_columnKey, m_tz, lang, m_statsCollector);
    }

    public Row getRow() throws Exception
    {
        return getRows().getRow();
    }

    public ResultSet getRS() throws Exception
    {
        m_startTime = System.currentTimeMillis();
        try {
            try {
                if (null != m_filter)
                {
                    // The filter is given oldMax so its own parameters follow the caller's.
                    // Restoring m_maxParam afterwards keeps that offset the same when the
                    // statement runs again.
                    final int oldMax = m_maxParam;
                    try {
                        m_filter.setParams(this,oldMax,m_tz);
                    } finally {
                        m_maxParam=oldMax;
                    }
                }
                m_rs = m_ps.executeQuery();
                return m_rs;
            } catch(SQLException e)
            {
                logger.error("ERROR OCCURRED IN " + m_myName);
                DB.getUtilityQueries().validate(e, m_row);
                throw e;
            }
        } finally {profile();}
    }

    protected boolean hasOpenResultSet()
    {
        boolean hasOpen;
        try {
            // A driver error while checking is treated as a closed result.
            hasOpen = m_rs != null && !m_rs.isClosed();
        } catch (SQLException e) {
            hasOpen = false;
        }
        return hasOpen;
    }

    private void profile() {
        if (m_statsCollector != null) {
            m_statsCollector.addDBQueryTime( System.currentTimeMillis() - m_startTime);
        }
        // Logs every call when profiling is on; otherwise it logs only calls of 100 ms or more.
        if (null != m_profile || System.currentTimeMillis()-m_startTime>=100) {
            String t = Long.toString(System.currentTimeMillis()-m_startTime);
            // Under 100 ms the time has at most two digits and is right-aligned to width two, so 7
            // becomes " 7ms". Longer times get the SLOW QUERY prefix.
            if (t.length() <= 2)
                t = "  ".substring(t.length()) + t + "ms" + m_conn.getDBId() + this;
            else
                t = "SLOW QUERY: " + t + "ms" + m_conn.getDBId() + this;
            if (null != m_profile && m_profile.length() > 0) {
                // Drops the trailing comma left by the last appended value.
                t += '(' + m_profile.substring(0,m_profile.length()-1) + ')';
                m_profile.setLength(0);
            }
            logger.info(t);
            // Restarting the clock means a later profile() on the same statement times only what
            // followed.
            m_startTime = System.currentTimeMillis();
        }
    }

    public String toString()
    {
        return m_myName;
    }

    public void setBoolean(int parameterIndex, boolean x) throws Exception
    {
        m_ps.setBoolean(parameterIndex,x);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setDouble(int parameterIndex, double x ) throws Exception
    {
        m_ps.setDouble(parameterIndex,x);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setId(int parameterIndex, Id x) throws Exception
    {

        // A null Id binds a VARCHAR NULL. Otherwise the database id is bound as a string through
        // setString, so its remapping and profiling apply.
        if (null==x)
           setNull(parameterIndex,Types.VARCHAR);
        else
           setString(parameterIndex,String.valueOf(x.getDatabaseId()));
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setLong(int parameterIndex, long x) throws Exception
    {
        m_ps.setLong(parameterIndex,x);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }
    
    public void setLong(int parameterIndex, String x) throws Exception
    {
    	// The string is parsed into a long; null binds an INTEGER NULL.
    	if (null == x)
    		m_ps.setNull(parameterIndex, Types.INTEGER);
    	else
        	m_ps.setLong(parameterIndex, Row.parseLong(x, "prepared-statement"));
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setNull(int parameterIndex, int sqlType) throws Exception
    {
        m_ps.setNull(parameterIndex,sqlType);
        if (null != m_profile)
            m_profile.append("null,");
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setObject(int parameterIndex, Object x) throws Exception
    {
        // Id values are bound by their numeric database id; anything else goes to the driver's
        // setObject.
        if(x instanceof Id)
           m_ps.setLong(parameterIndex,((Id) x).getDatabaseId());
        else
           m_ps.setObject(parameterIndex,x);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setString(int parameterIndex, String x) throws Exception
    {
        // An empty string is bound as NULL. remapDest is replaced as literal text.
        if (null == x || 0 == x.length())
            m_ps.setNull(parameterIndex, Types.VARCHAR);
        else {
            // Reverses the replacement DBRows applies to VARCHAR values when reading, so remapped
            // text is stored in its original form.
            if (null != ConfigProperty.remapDest &&
                    x.indexOf(ConfigProperty.remapDest) >= 0)
                x = x.replace(ConfigProperty.remapDest,ConfigProperty.remapSource);
            m_ps.setString(parameterIndex, x);
        }
        if (null != m_profile)
            m_profile.append('"').append(x).append("\",");
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setPassword(int parameterIndex, String x) throws Exception
    {
        if (null == x || 0 == x.length())
            m_ps.setNull(parameterIndex, Types.VARCHAR);
        else {
            if (null != ConfigProperty.remapDest &&
                    x.indexOf(ConfigProperty.remapDest) >= 0)
                x = x.replace(ConfigProperty.remapDest,
                                 ConfigProperty.remapSource);
            m_ps.setString(parameterIndex, x);
        }
        // Only a masked copy reaches the profile log, with its characters replaced by '*'.
        if (null != m_profile)
            m_profile.append('"').append(null == x ? null : x.replaceAll(".","*")).append("\",");
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    public void setSQLXml(int parameterIndex, SQLXML x) throws Exception
    {
        if (null == x)
            m_ps.setNull(parameterIndex, Types.SQLXML);
        else
            m_ps.setSQLXML(parameterIndex, x);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    /**
     * Turns on profiling for this statement if it was off, so its next timed call is logged with
     * the debug text first.
     */
    public DBStatement setDebug(String x)
    {
        if (null == m_profile)
            m_profile = new StringBuffer();
        m_profile.append(x).append(',');
        return this;
    }

    /**
     * Non-empty text is streamed as a CLOB of its own length; empty or null text binds NULL.
     */
    public void setText(int parameterIndex, String x) throws Exception
    {
        if (null == x || 0 == x.length())
            m_ps.setNull(parameterIndex, Types.CLOB);
        else
            m_ps.setCharacterStream(parameterIndex, new StringReader(x), x.length());
        if (null != m_profile)
            m_profile.append('"').append(x).append("\",");
        if (parameterIndex>m_maxParam)
            m_maxParam=parameterIndex;
    }

    /**
     * Binds the instant with DB.CAL, the same calendar DBRows uses when reading timestamps.
     */
    public void setDate(int parameterIndex, Date x) throws Exception
    {
        if (null == x)
            m_ps.setNull(parameterIndex, Types.TIMESTAMP);
        else
            m_ps.setTimestamp(parameterIndex, new Timestamp(x.getTime()), DB.CAL);
        if (null != m_profile)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam)
            m_maxParam = parameterIndex;
    }

    protected void setCounter(DBStatsCollector statsCollector) {
        m_statsCollector = statsCollector;
    }
}
