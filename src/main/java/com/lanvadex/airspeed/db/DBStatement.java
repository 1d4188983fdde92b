/*
 * Wraps one JDBC CallableStatement so callers can bind parameters, run it as an update, batch,
 * call or query, and read OUT values, while timing each run and logging slow or profiled runs.
 * Each setter forwards to the driver and records the highest index bound in m_maxParam. Most
 * setters also append the value to a profile buffer, and several add it to an SQL logger.
 * Execution methods stamp m_startTime. In a finally block they call profile(), which adds the
 * elapsed time to the DBStatsCollector and may write a log line. getRS binds any Filter parameters
 * after the caller's own, and query results are read through DBRows objects built on this
 * statement.
 */
package com.lanvadex.airspeed.db;

import com.lanvadex.airspeed.Filter;
import com.lanvadex.airspeed.Id;
import com.lanvadex.airspeed.Row;
import com.lanvadex.airspeed.Rows;
import com.lanvadex.airspeed.StatusException;
import com.lanvadex.airspeed.main.ConfigProperty;
import com.lanvadex.airspeed.util.TextUtil;
import com.lanvadex.breeze.log.ThreadLogger;

import java.io.StringReader;
import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final
class DBStatement implements com.lanvadex.airspeed.Statement
{
    private static final Logger logger = LogManager.getLogger(DBStatement.class);
    private final DBConnection      m_conn;
    private final CallableStatement m_ps;
    private final String            m_sql;
    private final String            m_columnKey;
    /**
     * Optional per-request counter; every use checks it for null, so a statement without one still
     * runs but records no timings or row counts.
     */
    private       DBStatsCollector  m_statsCollector;
    private       TimeZone          m_tz;
    private       String            m_lang;
    /**
     * Row handed to m_conn.m_util.validate together with any SQLException raised by
     * executeUpdates, executeCall or getRS.
     */
    private       Row               m_row;
    protected     boolean           m_useTs;
    protected     boolean           m_useEnums = true;
    protected     Filter            m_filter;
    /**
     * Set when an execution starts and reset by profile() after it logs, so elapsed time is
     * measured per run.
     */
    private       long              m_startTime;
    /**
     * Debug name returned by toString() and written in profile lines and query errors: either the
     * given name with a leading space, or ClassName.method of the code that prepared the
     * statement.
     */
    private       String            m_myName;
    /**
     * Non-null when all-query logging is configured or setDebug() was called. It holds bound
     * values, each followed by a comma, and while it exists profile() logs every run whatever its
     * duration.
     */
    private       StringBuffer      m_profile;
    /**
     * Starts as a plain logger; verbose query logging replaces it with one built from the SQL
     * text, which profile() prints to standard output.
     */
    private       DBSqlLogger       m_sqlLogger = new DBSqlLogger();

    /**
     * Static, so shared by all statements: it maps SQL text to the caller name found for it. The
     * stack walk in the constructor runs only on a cache miss for that SQL string.
     */
    private static volatile Map<String, String> m_methodNames = new ConcurrentHashMap<String, String>();

    //Highest parameter index set in the Statement.
    private int m_maxParam = 0;

    /**
     * Swaps in the time zone, language, filter and error row used by later getRows and getRS
     * calls; bound parameters and m_maxParam are left as they are.
     */
    protected
    void
    reinit(TimeZone tz, Filter f, boolean useTs, Row row, String lang)
    {
        m_tz      = tz;
        m_lang    = lang;
        m_useTs   = useTs;
        m_filter  = f;
        m_row     = row;
    }

    protected
    String
    getSQL()
    {
        return m_sql;
    }

    @Override
    public
    void
    close()
        throws SQLException
    {
        // Close failures are logged, not rethrown, so calling close() from a finally block cannot
        // replace an exception that is already propagating.
        try {
            m_ps.close();
        } catch (SQLException e) {
            logger.error("Exception thrown", e);
        }
    }

    /**
     * Closes the driver statement like close(), but declares no checked exception, so it can be
     * called where SQLException cannot be thrown.
     */
    protected
    void
    kill()
    {
        try {
            m_ps.close();
        } catch (SQLException e) {
            logger.error("Exception thrown", e);
        }
    }

    protected
    DBStatement(DBConnection conn, CallableStatement ps, String sql, String colKey,
                DBStatsCollector statsCollector, String name)
        throws Exception
    {
        m_ps = ps;
        m_sql = sql;
        m_conn = conn;
        m_columnKey = colKey;
        m_statsCollector = statsCollector;

        // Per-query logging needs the profile buffer from construction on so that each setter can
        // record its value.
        if (ConfigProperty.dbLogAllQueries)
            m_profile = new StringBuffer(100);

        if (ConfigProperty.dbLogAllQueriesVerbose)
            m_sqlLogger = new DBSqlLogger(sql);

        // An explicit name wins; otherwise the caller name is looked up in the shared cache by SQL
        // text.
        if (name != null) {
            m_myName   = " " + name;
        } else {
                    try {
                            m_myName = m_methodNames.get(m_sql);
                            if (null == m_myName) {
                                        // Walks from the outermost frame inward and stops at the
                                        // first prepareStatement frame, then takes the frame after
                                        // it, which is the caller of that prepareStatement; a call
                                        // from com.x.OrderDao.load gives OrderDao.load.
                                        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
                                        int i = stackTrace.length - 1;
                                        m_myName = null;
                                        for (; i > 0; --i) {
                                                    StackTraceElement ste = stackTrace[i];
                                                    if (ste.getMethodName().equals("prepareStatement")) {
                                                                String fullClassName = stackTrace[i + 1].getClassName();
                                                                String simpleClassName = fullClassName.substring(fullClassName.lastIndexOf('.') + 1);
                                                                m_myName = simpleClassName + "." + stackTrace[i + 1].getMethodName();
                                 break;
                                                    }
                                        }
                                        synchronized (m_methodNames) {
                                                    m_methodNames.put(m_sql, m_myName);
                                        }
                                        // With debug logging on, each time the cache size is a
                                        // multiple of 100, its footprint is estimated at two bytes
                                        // per character of key and value. 100 entries of 80-char
                                        // SQL and 30-char names give 100 × 110 × 2 = 22000 bytes,
                                        // logged as 21 kB.
                                        if (logger.isDebugEnabled() && 0 == m_methodNames.size() % 100) {
                                                    int memorySize = 0;
                                                    for (Map.Entry<String, String> entry : m_methodNames.entrySet()) {
                                                                memorySize += (entry.getKey().length() + entry.getValue().length()) * 2;
                                                    }
                                                    logger.info(String.format("'Method names' occupies %d kB for %d entries approximately",  memorySize / 1024, m_methodNames.size()));
                                        }
                                        return;
                            }
                } catch (Exception ex) {
                            // A failure here only costs the debug name; the constructor still
                            // completes and the statement is usable.
                            logger.warn(String.format("Cannot create debug name for %s. Reason: %s", m_myName, ex.getMessage()), ex);
                }
        }
    }

    @Override
    public
    void
    executeUpdate()
        throws Exception
    {
        // Requires exactly one affected row: 0 throws NoData and 2 or more throw TooMuchData. An
        // UPDATE meant for one record that matched none is reported as NoData.
        int count = executeUpdates();
        if (count < 1)
            throw new StatusException.NoData();
        if (count > 1)
            throw new StatusException.TooMuchData();
    }

    @Override
    public
    int
    executeUpdates()
        throws Exception
    {
        // Updates are refused unless the connection allows auto-commit or a transaction is open.
        if (!(m_conn.allowAutoCommit || m_conn.inTransaction))
            throw new Exception("Cannot update the database outside of a transaction.  Did you set 'updates' in registerAction()?");
        m_startTime = System.currentTimeMillis();
        try {
            int count;
            try {
                count = m_ps.executeUpdate();
                // The collector may throw OperationSizeError when a transaction exceeds its row
                // limit; that exception goes through the finally block but not through the
                // SQLException handler.
                if (m_statsCollector != null) {
                    m_statsCollector.incrRowUpdates(count);
                }
            } catch (SQLException e) {
                logger.debug(e.getMessage(), e);
                // The dialect helper is given the driver error and m_row before the error is
                // rethrown.
                m_conn.m_util.validate(e, m_row);
                throw e;
            }
            return count;
        } finally {
            profile();
            // The statement is closed after every run, so a DBStatement used with executeUpdates
            // cannot be executed again.
            close();
        }
    }

    public
    void
    setQueryTimeout(int seconds)
    		throws Exception
    {
    	m_ps.setQueryTimeout(seconds);
    }

    public
    int
    getQueryTimeout()
    		throws Exception
    {
    	return m_ps.getQueryTimeout();
    }


    @Override
    public
    void
    addBatch()
    	throws Exception
    {
	// Batching turns off per-value profiling so that values from many rows do not pile up in one
	// log line; profile() then logs only runs of 100 ms or more.
	m_profile = null;
	m_ps.addBatch();
    }

    @Override
    public
    void
    executeBatch(int count)
        throws Exception
    {
        m_startTime = System.currentTimeMillis();

        try {
            int[] rows = m_ps.executeBatch();

            // The driver must report one result per queued command; for example, count 5 with 4
            // results throws.
            if (rows.length != count)
                throw new SQLException("Bulk update failed.  Expected: " + count + " Completed: " + rows.length);

            for(int i = 0; i < rows.length; i += 1)
            {
                // Any value below SUCCESS_NO_INFO (-2), such as EXECUTE_FAILED (-3), fails the
                // whole batch; -2 and row counts of 0 or more are accepted.
                if (rows[i] < java.sql.Statement.SUCCESS_NO_INFO)
                    throw new SQLException("Bulk update failed on entry: " + i);
            }
        } finally {
            // Only timing happens here; unlike executeUpdates, the statement stays open after the
            // batch.
            profile();
        }
    }

    public
    void
    executeOneUpdate()
    	throws Exception
    {
        // Runs the statement without the transaction check or row counting of executeUpdates, and
        // leaves it open.
        m_startTime = System.currentTimeMillis();
        try {
             m_ps.executeUpdate();

		// Drain any further results the call returns.
             while( m_ps.getMoreResults() )
				{
				}
        } finally {
            profile();
        }
    }

    @Override
    public
    int
    executeCall()
        throws Exception
    {
        // Like executeUpdates but with no transaction check, no exactly-one rule and no close, so
        // after the call its OUT parameters can still be read with the getters below.
        m_startTime = System.currentTimeMillis();
        try {
            int count = m_ps.executeUpdate();
            if (m_statsCollector != null) {
                m_statsCollector.incrRowUpdates(count);
            }
            return count;
        } catch (SQLException e) {
            logger.debug(e.getMessage(), e);
            m_conn.m_util.validate(e, m_row);
            throw e;
        } finally {
            profile();
        }
    }

    @Override
    public
    Rows
    getRows()
        throws Exception
    {
        // Each call builds a new DBRows over this statement with the current time zone and
        // language.
        return new DBRows(this, m_columnKey, m_tz, m_lang, m_statsCollector);
    }

    @Override
    public
    Rows
    getUnlocalizedRows()
        throws Exception
    {
        // Same as getRows() except that the language passed to DBRows is "none".
        return new DBRows(this, m_columnKey, m_tz, "none", m_statsCollector);
    }    
    
    @Override
    public
    Rows
    getRows(String lang)
        throws Exception
    {
        return new DBRows(this, m_columnKey, m_tz, lang, m_statsCollector);
    }

    @Override
    public
    Row
    getRow()
        throws Exception
    {
        return getRows().getRow();
    }

    public
    ResultSet
    getRS()
        throws Exception
    {
        m_startTime = System.currentTimeMillis();
        try {
            // Filter values are bound after the caller's parameters, starting from the highest
            // index bound so far. Setter calls the filter makes on this statement raise
            // m_maxParam, so the old value is put back and a repeated getRS binds the filter at
            // the same positions.
            if (null != m_filter) {
                int oldMax = m_maxParam;
                try {
                    m_filter.setParams(this, oldMax, m_tz);
                } finally {
                    m_maxParam = oldMax;
                }
            }
            return m_ps.executeQuery();
        } catch (SQLException e) {
            // Logged with the debug name so the origin of the failing query is recorded even if
            // the caller catches the exception.
            logger.error("ERROR OCCURRED IN " + m_myName);
            m_conn.m_util.validate(e, m_row);
            throw e;
        } finally {
            profile();
        }
    }

    @Override
    public
    void
    profile()
    {
        // Every execution adds its elapsed time to the collector, whether or not a log line
        // follows.
        if (m_statsCollector != null) {
            m_statsCollector.addDBQueryTime(System.currentTimeMillis() - m_startTime);
        }
        // A log line is written only when profiling is on or the run took 100 ms or more.
        if (null != m_profile
            || ((System.currentTimeMillis() - m_startTime) >= 100))
        {
            String t = Long.toString((System.currentTimeMillis() - m_startTime));
            // Durations under 100 ms are left-padded to two characters: 7 becomes " 7ms" and 42
            // stays "42ms". Three or more digits, such as 150, get the prefix "SLOW QUERY: 150ms".
            if (t.length() <= 2) {
                t = "  ".substring(t.length()) + t + "ms" + m_conn.getDBId()
                    + " " + this;
            } else {
                t = "SLOW QUERY: " + t + "ms" + m_conn.getDBId() + " " + this;
            }
            if (ConfigProperty.dbLogAllQueriesVerbose) {
                System.out.println(m_sqlLogger);
            }
            if (null != m_profile && m_profile.length() > 0) {
                // Drops the trailing comma the setters leave, then clears the buffer so the next
                // run's values start fresh: 5,"abc", becomes (5,"abc").
                t += "(" + m_profile.substring(0, m_profile.length() - 1) + ")";
                m_profile.setLength(0);
            }

            t += " transpile: " + m_conn.isTranspile();
            ThreadLogger.log(Level.INFO, logger, t);

            // Restarts the clock so that a later profile() call without a new execution measures
            // only the time since this log line.
            m_startTime = System.currentTimeMillis();
        }
    }

    @Override
    public
    String
    toString()
    {
        return m_myName;
    }

    @Override
    public
    void
    setBoolean(int parameterIndex, boolean x)
        throws Exception
    {
        m_ps.setBoolean(parameterIndex, x);
        if( null != m_profile )
            m_profile.append(x).append(',');
        // Each setter raises m_maxParam to the highest index bound, and getRS uses that value as
        // the starting point for filter parameters.
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    public
    void
    setDouble(int parameterIndex, double x)
            throws Exception
    {
        m_ps.setDouble(parameterIndex, x);
        if( null != m_profile )
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setId(int parameterIndex, Id x)
        throws Exception
    {
        // A null Id binds BIGINT NULL; otherwise the database id is bound through setLong, which
        // also records the value for profiling.
        if( null == x )
            setNull(parameterIndex, Types.BIGINT);
        else
            setLong(parameterIndex, x.getDatabaseId());
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setLong(int parameterIndex, long x)
        throws Exception
    {
        m_ps.setLong(parameterIndex, x);
        if( null != m_profile )
            m_profile.append(x).append(',');
        if (null != m_sqlLogger)
        	m_sqlLogger.getArgumentValues().add(x);
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setLong(int parameterIndex, String x)
        throws Exception
    {
	if (null == x) {
	    setNull(parameterIndex, Types.BIGINT);
	}
	else {
	    // Non-null text is parsed to a long before binding, with "prepared-statement" passed to
	    // Row.parseLong as context.
	    long xLong = Row.parseLong(x, "prepared-statement");
	    m_ps.setLong(parameterIndex, xLong);
	    if (null != m_sqlLogger)
	    	m_sqlLogger.getArgumentValues().add(xLong);
	}
	// setNull has already recorded the null case, so only non-null text is appended here.
	if( null != m_profile && null != x )
	    m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setNull(int parameterIndex, int sqlType)
        throws Exception
    {
        m_ps.setNull(parameterIndex, sqlType);
        if (null != m_profile)
            m_profile.append("null,");
        if (null != m_sqlLogger)
        	m_sqlLogger.getArgumentValues().add("null");
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setObject(int parameterIndex, Object x)
        throws Exception
    {
	// Ids bind as their database long and Dates as Timestamps using DB.CAL; every other type is
	// left to the driver's own mapping.
	if( x instanceof Id )
	    m_ps.setLong(parameterIndex, ((Id)x).getDatabaseId());
        else if( x instanceof Date )
            m_ps.setTimestamp(parameterIndex, new Timestamp(((Date)x).getTime()), DB.CAL);
	else
	    m_ps.setObject( parameterIndex, x );
        if( null != m_profile )
            m_profile.append(x).append(',');
        if (null != m_sqlLogger)
        	m_sqlLogger.getArgumentValues().add(x);
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setString(int parameterIndex, String x)
        throws Exception
    {
        // Empty strings bind as VARCHAR NULL, so "" and null are stored alike, while the profile
        // still shows them as "" and "null".
        if ((null == x) || (0 == x.length())) {
            m_ps.setNull(parameterIndex, Types.VARCHAR);
        } else {
            // remapDest is tested and replaced as literal text. The profile and SQL logger see
            // the remapped value.
            if( null != ConfigProperty.remapDest && x.indexOf(ConfigProperty.remapDest) >= 0 )
                x = x.replace(ConfigProperty.remapDest, ConfigProperty.remapSource);
            m_ps.setString(parameterIndex, x);
        }

        if( null != m_profile )
            m_profile.append('"').append(x).append("\",");
        if (null != m_sqlLogger)
        	m_sqlLogger.getArgumentValues().add(x);
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }
    
    @Override
    public
    void
    setPassword(int parameterIndex, String x)
    throws Exception
	{
	    if ((null == x) || (0 == x.length())) {
	        m_ps.setNull(parameterIndex, Types.VARCHAR);
	    } else {
	        if( null != ConfigProperty.remapDest && x.indexOf(ConfigProperty.remapDest) >= 0 )
	            x = x.replace(ConfigProperty.remapDest, ConfigProperty.remapSource);
	        m_ps.setString(parameterIndex, x);
	    }

	    // Never log the password itself.
	    String masked = (null == x) ? null : x.replaceAll(".", "*");
	    if( null != m_profile )
	        m_profile.append('"').append(masked).append("\",");
	    if (null != m_sqlLogger)
	    	m_sqlLogger.getArgumentValues().add(masked);
	    if (parameterIndex > m_maxParam) {
	        m_maxParam = parameterIndex;
	    }
	}
    
    @Override
    public
    void
    setSensitiveString(int parameterIndex, String x)
    throws Exception
	{
	    if ((null == x) || (0 == x.length())) {
	        m_ps.setNull(parameterIndex, Types.VARCHAR);
	    } else {
	        if( null != ConfigProperty.remapDest && x.indexOf(ConfigProperty.remapDest) >= 0 )
	            x = x.replace(ConfigProperty.remapDest, ConfigProperty.remapSource);
	        m_ps.setString(parameterIndex, x);
	    }

	    if( null != m_profile ) {
	    	String obfuscated = TextUtil.obfuscateSensitiveData(x);
	        m_profile.append('"').append(obfuscated).append("\",");
	    }
	    if (parameterIndex > m_maxParam) {
	        m_maxParam = parameterIndex;
	    }
	}

    @Override
    public
    void
    setSQLXml(int parameterIndex, SQLXML x)
        throws Exception
    {
        if( null == x )
            setNull(parameterIndex, Types.SQLXML);
        else
	    m_ps.setSQLXML( parameterIndex, x );
        if (null != m_profile && null != x)
            m_profile.append(x).append(',');
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    /**
     * Appends a debug value to the profile output.
     */
    public
    DBStatement
    setDebug(String x)
    {
        // Creating the buffer here turns on profiling for this statement, so profile() logs every
        // later execution, even one under 100 ms; returning this allows chained calls.
        if( null == m_profile )
            m_profile = new StringBuffer();
        m_profile.append(x).append(',');
        if (null != m_sqlLogger)
        	m_sqlLogger.getArgumentValues().add(x);
        return this;
    }

    public
    void
    setText(int parameterIndex, String x)
        throws Exception
    {
        // Non-empty text is streamed as a CLOB, with its char count as the length; empty or null
        // text binds CLOB NULL.
        if( (null == x) || (0 == x.length()) )
            m_ps.setNull(parameterIndex, Types.CLOB);
        else
            m_ps.setCharacterStream(parameterIndex, new StringReader(x), x.length());
        if( null != m_profile )
            m_profile.append('"').append(x).append("\",");
        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    @Override
    public
    void
    setDate(int parameterIndex, java.util.Date x)
        throws Exception
    {
            // Dates are bound as Timestamps through DB.CAL, so the time of day is kept.
            if( null == x )
                m_ps.setNull(parameterIndex, Types.TIMESTAMP);
            else
                m_ps.setTimestamp(parameterIndex, new Timestamp(x.getTime()), DB.CAL);
            if( null != m_profile )
                m_profile.append(x).append(',');

        if (parameterIndex > m_maxParam) {
            m_maxParam = parameterIndex;
        }
    }

    protected
    void
    setCounter(DBStatsCollector statsCollector)
    {
        // Replaces the collector that later executions and newly built DBRows report to.
        m_statsCollector = statsCollector;
    }

    @Override
    public
    void
    registerOutParameter( int parameterIndex, int sqlType )
        throws Exception
    {
        // PostgreSQL's driver knows no NVARCHAR: a string comes back as VARCHAR there
        m_ps.registerOutParameter(parameterIndex, sqlType == Types.NVARCHAR && m_conn.m_util instanceof PostgresUtilityQueries ? Types.VARCHAR : sqlType);
    }

   @Override
   public
   boolean
   getBoolean(int parameterIndex)
       throws Exception
   {
       return m_ps.getBoolean(parameterIndex);
   }

   @Override
   public
   java.util.Date
   getDate(int parameterIndex)
       throws Exception
   {
       return m_ps.getDate(parameterIndex);
   }

   @Override
   public
   int
   getInt(int parameterIndex)
       throws Exception
   {
       return m_ps.getInt(parameterIndex);
   }

   @Override
   public
   long
   getLong(int parameterIndex)
       throws Exception
   {
       return m_ps.getLong(parameterIndex);
   }

   @Override
   public
   String
   getString(int parameterIndex)
       throws Exception
   {
       return m_ps.getString(parameterIndex);
   }

}
